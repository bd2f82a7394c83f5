/*
 * Hosts the app's OpenGL drawing on a SurfaceView and feeds touch, size and rotation changes to
 * the TwoNav engine as numbered messages. The constructor sets up the EGL context at once through
 * EglHelper. The window surface is built later, in createSurfaceIfChanged, each time
 * surfaceChanged has set needsSurface. drawFrame paints through TwoNav and swaps buffers only
 * while the surface is ready, not lost, sized and built. Touch input uses MotionEvent methods
 * found by reflection and tracks a primary and a secondary pointer id, with a single-touch path
 * when those methods are absent.
 */
package com.calvitec.twonav;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;

public final class GLRenderView extends SurfaceView
  implements SurfaceHolder.Callback
{
  /**
   * Set from TwoNav.appConfig by each constructor call and shared by every instance; it gates the
   * log calls, including those in the static helpers.
   */
  private static SensorSettings appSettings;
  private static Method getPointerIdMethod = null;
  private static Method getXMethod = null;
  private static Method getYMethod;
  private static Method getPointerCountMethod;
  static final Semaphore renderLock;
  private RenderThread renderThread;
  private EglHelper eglHelper;
  private TwoNav twoNav;
  /**
   * surfaceReady and surfaceLost follow surfaceCreated and surfaceDestroyed; drawFrame needs the
   * first true and the second false.
   */
  private boolean surfaceReady;
  private boolean suspended;
  public boolean surfaceLost;
  /**
   * Last known display rotation in degrees; surfaceChanged compares against it to tell a rotation
   * from a same-orientation resize.
   */
  private int orientationDegrees;
  /**
   * Pointer ids holding the primary and secondary roles in onTouchEvent; -1 means the role is
   * free.
   */
  private int primaryPointerId = -1;
  private int secondaryPointerId = -1;
  /**
   * Bit flags read by EglHelper.createSurface to decide whether and how to wrap the GL for
   * debugging.
   */
  int debugFlags;
  /**
   * Read by EglHelper. All but glWrapper are set in the constructor before eglHelper.start, which
   * uses configChooser and contextFactory at once.
   */
  EglWindowSurfaceFactory surfaceFactory;
  EglContextFactory contextFactory;
  EglConfigChooser configChooser;
  GlProvider glWrapper;
  /**
   * True until createSurfaceIfChanged builds a surface; each surfaceChanged sets it again, and
   * drawFrame skips frames while it is set.
   */
  boolean needsSurface;
  private GL10 gl;
  /**
   * Size from the last surfaceChanged; it stays 0 until then, which keeps drawFrame from drawing.
   */
  private int width = 0;
  private int height = 0;

  static
  {
    // Multitouch methods are looked up by reflection; they are missing on older platforms
    try
    {
      getPointerIdMethod = MotionEvent.class.getMethod("getPointerId", new Class[] { int.class });
      getXMethod = MotionEvent.class.getMethod("getX", new Class[] { int.class });
      getYMethod = MotionEvent.class.getMethod("getY", new Class[] { int.class });
      getPointerCountMethod = MotionEvent.class.getMethod("getPointerCount", new Class[0]);
    }
    catch (NoSuchMethodException e)
    {
      // A failed lookup skips the ones after it and leaves them null; onTouchEvent uses multitouch
      // only when all four are non-null.
      if (appSettings != null && appSettings.loggingEnabled)
        Log.e("twonav", "-- exception on getting class " + e.getMessage());
    }
    // One permit, so only one holder at a time across all views.
    renderLock = new Semaphore(1);
  }

  public GLRenderView(Context context, TwoNav twoNav)
  {
    super(context);

    appSettings = TwoNav.appConfig;
    if (appSettings.loggingEnabled)
    {
      Log.e("twonav", "TwoNavViewGLCustom()");
    }

    this.twoNav = twoNav;
    this.suspended = false;
    this.surfaceReady = false;
    this.surfaceLost = false;
    this.needsSurface = true;
    getHolder().addCallback(this);

    this.configChooser = new Rgb565Config();
    this.contextFactory = new DefaultContextFactory();
    this.surfaceFactory = new DefaultWindowSurfaceFactory();
    this.eglHelper = new EglHelper(this);
    // start runs here on the constructing thread, so the display, config and context exist as soon
    // as the view does; only the window surface waits for createSurfaceIfChanged.
    this.eglHelper.start();

    WindowManager windowManager = (WindowManager)this.twoNav.getSystemService(Context.WINDOW_SERVICE);
    // The display rotation maps to 0, 90, 180 and 270 degrees; any other value leaves the field at 0.
    int iRotation = windowManager.getDefaultDisplay().getOrientation();

    if (iRotation == Surface.ROTATION_0)
    {
      this.orientationDegrees = 0;
    }
    else if (iRotation == Surface.ROTATION_90)
    {
      this.orientationDegrees = 90;
    }
    else if (iRotation == Surface.ROTATION_180)
    {
      this.orientationDegrees = 180;
    } else if (iRotation == Surface.ROTATION_270)
    {
      this.orientationDegrees = 270;
    }

    setOnKeyListener(new EnterKeyListener(this));
  }

  /**
   * The view can be put on screen only while no parent holds it.
   */
  public final boolean canShow()
  {
    return getParent() == null;
  }

  /**
   * Takes focus once on screen, so keys such as Enter reach the view.
   */
  public final void show()
  {
    setFocusableInTouchMode(true);
    requestFocus();
  }

  public static int getDefaultValue()
  {
    return 0;
  }

  /**
   * Invokes the reflected getPointerCount. An exception thrown inside it is rethrown unwrapped
   * when it is an IOException, RuntimeException or Error, and is otherwise wrapped in a
   * RuntimeException; an access failure is only logged and yields 0.
   */
  private static int getPointerCount(MotionEvent event)
    throws IOException
  {
    int returnValue = 0;
    try
    {
      returnValue = ((Integer) getPointerCountMethod.invoke(event, new Object[0])).intValue();
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof IOException)
        throw ((IOException)cause);
      if (cause instanceof RuntimeException)
        throw ((RuntimeException)cause);
      if (cause instanceof Error)
        throw ((Error)cause);
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      if (appSettings.loggingEnabled)
      {
        Log.e("twonav", "-- illegalaccessexception " + e.getMessage());
      }
    }
    return returnValue;
  }

  /**
   * Same unwrapping as getPointerCount, but it logs the cause first; an access failure returns 0.
   */
  private static int getPointerId(MotionEvent event, int index)
    throws IOException
  {
    int returnValue = 0;
    try
    {
      returnValue = ((Integer) getPointerIdMethod.invoke(event, new Object[] { Integer.valueOf(index) })).intValue();
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = e.getCause();
      if (appSettings.loggingEnabled)
      {
        Log.e("twonav", "-- invocationtargetexception " + cause.getMessage());
      }
      if (cause instanceof IOException)
        throw ((IOException)cause);
      if (cause instanceof RuntimeException)
        throw ((RuntimeException)cause);
      if (cause instanceof Error)
        throw ((Error)cause);
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      if (appSettings.loggingEnabled)
      {
        Log.e("twonav", "-- illegalaccessexception " + e.getMessage());
      }
    }
    return returnValue;
  }

  /**
   * Reads the reflected float X for the pointer at index and truncates it toward zero, so 12.9
   * becomes 12; failures are handled as in getPointerId.
   */
  private static int getPointerX(MotionEvent event, int index)
    throws IOException
  {
    int returnValue = 0;
    try
    {
      returnValue = ((Float) getXMethod.invoke(event, new Object[] { Integer.valueOf(index) })).intValue();
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = e.getCause();
      if (appSettings.loggingEnabled)
      {
        Log.e("twonav", "-- invocationtargetexception en dameXeventId " + cause.getMessage());
      }
      if (cause instanceof IOException)
        throw ((IOException)cause);
      if (cause instanceof RuntimeException)
        throw ((RuntimeException)cause);
      if (cause instanceof Error)
        throw ((Error)cause);
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      if (appSettings.loggingEnabled)
      {
        Log.e("twonav", "-- illegalaccessexception " + e.getMessage());
      }
    }
    return returnValue;
  }

  /**
   * Like getPointerX but for Y, and without logging an invocation failure.
   */
  private static int getPointerY(MotionEvent event, int index)
    throws IOException
  {
    int returnValue = 0;

    try
    {
      returnValue = ((Float) getYMethod.invoke(event, new Object[] { Integer.valueOf(index) })).intValue();
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof IOException)
        throw ((IOException)cause);
      if (cause instanceof RuntimeException)
        throw ((RuntimeException)cause);
      if (cause instanceof Error)
        throw ((Error)cause);
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      if (appSettings.loggingEnabled)
      {
        Log.e("twonav", "-- illegalaccessexception " + e.getMessage());
      }
    }
    return returnValue;
  }

  /**
   * Returns true only when it painted: TwoNav paints at the current size and the buffers are
   * swapped. It returns false without touching GL while suspended, before the surface exists or is
   * built, after it is lost, or at a zero size.
   */
  public final boolean drawFrame()
  {
    boolean weAreRedrawing = true;
    if ((this.suspended) || (!this.surfaceReady) || (this.surfaceLost) || (this.width <= 0) || (this.height <= 0) || (this.needsSurface))
    {
      weAreRedrawing = false;
    } else {
      int[] unusedPixels = new int[1];
      this.twoNav.PDAUIEnginePaint(this.width, this.height, unusedPixels);
      this.eglHelper.swap();
    }
    return weAreRedrawing;
  }

  /**
   * When needsSurface is set, builds the window surface, sets the viewport to the full view and
   * clears the flag; otherwise it does nothing. It returns false only when eglMakeCurrent fails,
   * and in that case needsSurface stays set, so the next call tries again.
   */
  public final boolean createSurfaceIfChanged()
  {
    try
    {
      if (this.needsSurface)
      {
        if (appSettings.loggingEnabled)
        {
          Log.e("twonav", "mSizeChanged(" + this.width + "," + this.height + ")");
        }
        this.gl = ((GL10)this.eglHelper.createSurface(getHolder()));
        // The viewport call has to follow createSurface, which makes the context current; width
        // and height come from the last surfaceChanged.
        this.gl.glViewport(0, 0, this.width, this.height);
        this.needsSurface = false;
      }
      return true;
    }
    catch (RuntimeException e)
    {
      Log.e("twonav", "TwoNavViewGLCustom createSurfaceIfChanged ***** RuntimeException");
      // Matches the "eglMakeCurrent failed." text thrown by EglHelper. Only that case returns
      // false; other runtime failures, with or without a message, still return true.
      if (String.valueOf(e.getMessage()).contains("eglMakeCurrent failed"))
      {
        Log.e("twonav", "TwoNavViewGLCustom createSurfaceIfChanged ***** RuntimeException: eglMakeCurrent failed, now surface will be created on UI thread");
        return false;
      }
    }
    return true;
  }

  /**
   * Releases the surface first, then the context and display; clearing eglHelper makes any repeat
   * call do nothing.
   */
  @Override
  protected final void finalize()
  {
    if (this.eglHelper != null)
    {
      this.eglHelper.destroySurface();
      this.eglHelper.finish();
      this.eglHelper = null;
    }
  }

  /**
   * Asks the render thread, if one is set, to exit once the view leaves its window.
   */
  @Override
  protected final void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    if (this.renderThread != null)
    {
      this.renderThread.requestExit();
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
	  // All four reflected methods must exist for the multitouch path; otherwise the event goes to
	  // useSingleTouchMode.
	  if (getPointerIdMethod != null && getXMethod != null && getYMethod != null && getPointerCountMethod != null) {
		  // Multitouch handling through the reflected MotionEvent methods
		  boolean weAreHandlingTheEvent = true;

		  int action = event.getAction() & MotionEvent.ACTION_MASK; // The low byte holds the action code

		  try {
			  if (action == MotionEvent.ACTION_DOWN) { // Primary pointer begins a touch
				  // The first finger down takes the primary role and is posted with 513, the same
				  // code useSingleTouchMode posts for a down.
				  this.primaryPointerId = getPointerId(event, 0);
				  this.twoNav.PDAUIEnginePostMessage(513, getPointerX(event, 0), getPointerY(event, 0));
			  } else if (action == MotionEvent.ACTION_MOVE) {

				  /*
					  You do need to consider ALL the pointers when dealing with ACTION_MOVE.
					  The reason for this is that you arent guaranteed to receive
					  an ACTION_MOVE for every individual pointer change, so in order to see
					  the most current state of all pointers you need to check them all.
				   */
				  for (int i = 0; i < getPointerCount(event); i++) {
					  // Every pointer in the move is posted: the primary one with 512, any other
					  // with 0x9206. The pointer count is read again through reflection on each
					  // pass of the loop.
					  if (getPointerId(event, i) == this.primaryPointerId)
						  this.twoNav.PDAUIEnginePostMessage(512, getPointerX(event, i), getPointerY(event, i)); // Primary pointer continues a touch
					  else
						  this.twoNav.PDAUIEnginePostMessage(0x9206, getPointerX(event, i), getPointerY(event, i));

				  }
			  } else if (action == MotionEvent.ACTION_UP) { // Last pointer ends a touch

				  // Handled like a pointer-up: the primary posts 514 and frees that role, and any
				  // other id posts 0x9205 and frees the secondary role.
				  int upIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				  int upId = getPointerId(event, upIndex);

				  if (this.primaryPointerId == upId) {
					  this.twoNav.PDAUIEnginePostMessage(514, getPointerX(event, upIndex), getPointerY(event, upIndex));
					  this.primaryPointerId = -1; // End the primary gesture tracking
				  } else {
					  // Secondary pointer has been lifted
					  this.twoNav.PDAUIEnginePostMessage(0x9205, getPointerX(event, upIndex), getPointerY(event, upIndex));
					  this.secondaryPointerId = -1;
				  }

			  } else if (action == MotionEvent.ACTION_POINTER_DOWN) {

				  // The index sits in the action's second byte: an action of 0x0105 masks to
				  // 0x0100 and shifts down to 1.
				  int downIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				  int downId = getPointerId(event, downIndex);

				  // If the secondary role is already taken, the new finger overwrites
				  // primaryPointerId even while a primary finger is down, and is posted with the
				  // down code 513.
				  if (this.secondaryPointerId == -1) { // No one in secondary status, then we begin it
					  this.secondaryPointerId = downId;
					  this.twoNav.PDAUIEnginePostMessage(0x9204, getPointerX(event, downIndex), getPointerY(event, downIndex));
				  } else { // Otherwise the new pointer becomes the primary one
					  this.primaryPointerId = downId;
					  this.twoNav.PDAUIEnginePostMessage(513, getPointerX(event, downIndex), getPointerY(event, downIndex));
				  }

			  } else if (action == MotionEvent.ACTION_POINTER_UP) {

				  int upIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; // Extract the index of the pointer

				  int upId = getPointerId(event, upIndex);

				  // Lifting the primary posts 514 and frees that role. Any other lifted pointer,
				  // even one holding no role, posts 0x9205 and clears secondaryPointerId.
				  if (upId == this.primaryPointerId) {
					  // Primary pointer has been lifted! Send UP to end grab
					  this.twoNav.PDAUIEnginePostMessage(514, getPointerX(event, upIndex), getPointerY(event, upIndex));
					  this.primaryPointerId = -1; // End the primary gesture tracking
				  } else {
					  // Secondary pointer has been lifted
					  this.twoNav.PDAUIEnginePostMessage(0x9205, getPointerX(event, upIndex), getPointerY(event, upIndex));
					  this.secondaryPointerId = -1;
				  }

			  } else {
				  // A cancelled gesture ends both roles, so the next fingers start afresh.
				  if (action == MotionEvent.ACTION_CANCEL) {
					  this.primaryPointerId = -1;
					  this.secondaryPointerId = -1;
				  }
				  // All remaining actions, cancel included, report the event as unhandled.
				  weAreHandlingTheEvent = false;
			  }

		  } catch (Throwable e) {
			  // Any failure in a reflected call or a post returns false and keeps the pointer
			  // roles as they stood at that point.
			  if (appSettings.loggingEnabled)
				  Log.e("twonav", "-- catch: " + e.getMessage() + " " + e.getCause());
			  return false;
		  }

		  return weAreHandlingTheEvent;
	  }
      else {
		  return useSingleTouchMode(event);
	  }
  }

  /**
   * Fallback when the multitouch methods are missing. Down, move and up are
   * all reported at the first pointer's position.
   */
  private boolean useSingleTouchMode(MotionEvent event) {
      boolean weAreHandlingTheEvent = true;
      int x = (int)event.getX();
      int y = (int)event.getY();
      // The whole action value is compared, so only plain down, move and up are handled, and
      // coordinates are truncated toward zero.
      int action = event.getAction();
      try
      {
        if (action == MotionEvent.ACTION_DOWN)
        {
          this.twoNav.PDAUIEnginePostMessage(513, x, y);
        }
        else if (action == MotionEvent.ACTION_MOVE)
          this.twoNav.PDAUIEnginePostMessage(512, x, y);
        else if (action == MotionEvent.ACTION_UP)
        {
          this.twoNav.PDAUIEnginePostMessage(514, x, y);
        }
        else
          weAreHandlingTheEvent = false;
      }
      catch (Throwable e)
      {
        weAreHandlingTheEvent = false;
        e.printStackTrace();
      }
      return weAreHandlingTheEvent;
  }

  /**
   * The keyboard check runs before width and height are overwritten, because it compares the new
   * size against the old one. It also has to see the old orientationDegrees, which is updated only
   * afterwards.
   */
  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    if (appSettings.loggingEnabled)
    {
      Log.e("twonav", "surfaceChanged() " + width + " " + height);
    }

    WindowManager windowManager = (WindowManager)this.twoNav.getSystemService(Context.WINDOW_SERVICE);
    int iRotation = windowManager.getDefaultDisplay().getOrientation();

    // A rotation value that matches none of the four cases counts as 0.
    int degreeRotation = 0;
    if (iRotation == Surface.ROTATION_0)
    {
      degreeRotation = 0;
    }
    else if (iRotation == Surface.ROTATION_90)
    {
      degreeRotation = 90;
    }
    else if (iRotation == Surface.ROTATION_180)
    {
      degreeRotation = 180;
    } else if (iRotation == Surface.ROTATION_270)
    {
      degreeRotation = 270;
    }

    // A height change with the same width and rotation sets keyboardShown to true when the height
    // shrank and false when it grew, then posts 1026. For example, 480x800 to 480x500 sets it
    // true.
    if (this.height != height && this.width == width && degreeRotation == this.orientationDegrees)
    {
      if (this.height > height)
      {
        this.twoNav.keyboardShown = true;
      } else
      {
        this.twoNav.keyboardShown = false;
      }
      this.twoNav.PDAUIEnginePostMessage(1026, 1, 0);
    }

    this.width = width;
    this.height = height;
    // Set here so the next createSurfaceIfChanged rebuilds the surface at the new size; drawFrame
    // skips frames until then.
    this.needsSurface = true;
    if (appSettings.loggingEnabled)
      Log.e("twonav", "_________________surfaceChanged WM_ACTIVATEAPP " + degreeRotation);
    // A rotation posts 28 with the new degrees: going from 0 to 90 posts (28, 90, 0), and the next
    // call then compares against 90.
    if (this.orientationDegrees != degreeRotation)
    {
      this.twoNav.PDAUIEnginePostMessage(28, degreeRotation, 0);
      this.orientationDegrees = degreeRotation;
    }
    // 1028 is posted on every call, after any keyboard or rotation message.
    this.twoNav.PDAUIEnginePostMessage(1028, 0, 0);
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder)
  {
    if (appSettings.loggingEnabled)
    {
      Log.e("twonav", "surfaceCreated()");
    }
    // Marks the surface usable again after a loss; needsSurface, set by the surfaceChanged that
    // follows, decides when the EGL surface is rebuilt.
    this.surfaceReady = true;
    this.surfaceLost = false;
  }

  @Override
  public final void surfaceDestroyed(SurfaceHolder holder)
  {
    if (appSettings.loggingEnabled)
    {
      Log.e("twonav", "surfaceDestroyed()");
    }
    // Only flags the loss so that drawFrame stops; the EGL surface is not released here.
    this.surfaceLost = true;
    this.surfaceReady = false;
  }
}
