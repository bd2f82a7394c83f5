/*
 * Shows frames painted by the navigation engine and forwards touch input to it. drawFrame locks
 * the surface canvas and calls onDraw, which has TwoNav fill the int pixel array at the current
 * buffer size and copies it to the canvas. surfaceChanged sizes that array and surfaceDestroyed
 * drops it, so nothing is drawn until the surface has reported a size. Touches become engine
 * messages with coordinates, read through reflected MotionEvent multi-touch methods when all four
 * were found and through single-pointer getX/getY otherwise. The view also tracks display rotation
 * and reports turns and height-only resizes to the engine.
 */
package com.calvitec.twonav;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class EngineSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
  /**
   * Engine host: it paints frames, receives posted messages, and its window service supplies the
   * display rotation.
   */
  private TwoNav nav;
  private SurfaceHolder holder;
  /**
   * Pixel colors filled by the engine and copied row by row with stride bufferWidth; null before
   * the first surfaceChanged and after surfaceDestroyed, which makes drawFrame and onDraw do
   * nothing.
   */
  private int[] pixels;
  /**
   * Capacity of pixels in ints, or -1 when there is no buffer; it can exceed
   * bufferWidth*bufferHeight, because the array is reallocated only to grow.
   */
  private int bufferSize;
  private int bufferWidth;
  private int bufferHeight;
  /**
   * Last known display rotation in degrees; surfaceChanged compares against it to detect a turn.
   */
  private int rotation;
  /**
   * These four stay null if their lookup fails, and any null one switches onTouchEvent to the
   * single-touch path.
   */
  private static Method pointerIdMethod = null;
  private static Method xMethod = null;
  private static Method yMethod = null;
  private static Method pointerCountMethod = null;
  /**
   * Static, so the settings of the most recently constructed view control logging for every
   * instance and for the static helpers.
   */
  private static SensorSettings debugSettings;
  /**
   * Id of the finger reported with messages 513, 512 and 514; -1 when no finger holds the role.
   */
  private int primaryPointerId = -1;
  /**
   * Id of the finger holding the second role, set on pointer down and reported with 37380; -1 when
   * free.
   */
  private int secondaryPointerId = -1;
  /**
   * Set only while drawFrame holds the canvas.
   */
  private boolean drawing = false;
  
  /**
   * Looks up the multi-touch accessors once per class load; getMethod throws NoSuchMethodException
   * where the platform lacks one, and the lookups after it are skipped.
   */
  static
  {
    try
    {
      pointerIdMethod = MotionEvent.class.getMethod("getPointerId", new Class[] { Integer.TYPE });
      xMethod = MotionEvent.class.getMethod("getX", new Class[] { Integer.TYPE });
      yMethod = MotionEvent.class.getMethod("getY", new Class[] { Integer.TYPE });
      pointerCountMethod = MotionEvent.class.getMethod("getPointerCount", new Class[0]);
    }
    catch (NoSuchMethodException exception)
    {
      // No view has set the settings yet while the class loads.
      if (debugSettings != null && debugSettings.loggingEnabled) {
        Log.e("twonav", "-- exception on getting class " + exception.getMessage());
      }
    }
  }
  
  /**
   * Registers itself as the holder callback, so surface events arrive through surfaceCreated,
   * surfaceChanged and surfaceDestroyed. The buffer starts empty with size -1, so the first
   * surfaceChanged allocates.
   */
  public EngineSurfaceView(Context context, TwoNav nav, SensorSettings settings) {
    super(context);
    this.bufferWidth = 0;
    this.bufferHeight = 0;
    this.nav = nav;
    debugSettings = settings;
    this.pixels = null;
    this.bufferSize = -1;
    this.holder = getHolder();
    this.holder.addCallback(this);
    
    // Display rotations map to 0, 90, 180 and 270 degrees. They are compared with
    // surfaceChanged to detect rotation.
    int displayRotation = ((WindowManager) this.nav.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    // A value other than the four constants leaves rotation at its default of 0.
    if (displayRotation == Surface.ROTATION_0) {
      this.rotation = 0;
    } else if (displayRotation == Surface.ROTATION_90) {
      this.rotation = 90;
    } else if (displayRotation == Surface.ROTATION_180) {
      this.rotation = 180;
    } else if (displayRotation == Surface.ROTATION_270) {
      this.rotation = 270;
    }
  }
  
  /**
   * Unwraps the reflective call: an exception thrown by getPointerCount is rethrown as itself when
   * it is an IOException, RuntimeException or Error, and wrapped in a RuntimeException otherwise.
   * An IllegalAccessException is only logged and the count stays 0, so onTouchEvent then posts no
   * move messages.
   */
  private static int readPointerCount(MotionEvent event) throws IOException {
    int count = 0;
    try {
      count = ((Integer) pointerCountMethod.invoke(event, new Object[0])).intValue();
    }
    catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if ((cause instanceof IOException)) {
        throw ((IOException) cause);
      }
      if ((cause instanceof RuntimeException)) {
        throw ((RuntimeException) cause);
      }
      if ((cause instanceof Error)) {
        throw ((Error) cause);
      }
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      if (debugSettings.loggingEnabled) {
        Log.e("twonav", "-- illegalaccessexception " + e.getMessage());
      }
    }
    return count;
  }
  
  /**
   * Unwraps like readPointerCount and also logs the cause; on IllegalAccessException it returns 0,
   * which onTouchEvent then compares as a real pointer id.
   */
  private static int readPointerId(MotionEvent event, int indx) throws IOException {
    int pointerId = 0;
    try {
      pointerId = ((Integer) pointerIdMethod.invoke(event, new Object[] { Integer.valueOf(indx) })).intValue();
    }
    catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (debugSettings.loggingEnabled) {
        Log.e("twonav", "-- invocationtargetexception " + cause.getMessage());
      }
      if ((cause instanceof IOException)) {
        throw ((IOException) cause);
      }
      if ((cause instanceof RuntimeException)) {
        throw ((RuntimeException) cause);
      }
      if ((cause instanceof Error)) {
        throw ((Error) cause);
      }
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      if (debugSettings.loggingEnabled) {
        Log.e("twonav", "-- illegalaccessexception " + e.getMessage());
      }
    }
    return pointerId;
  }
  
  /**
   * Float.intValue truncates toward zero, so x = 12.9 reaches the engine as 12.
   */
  private static int readPointerX(MotionEvent event, int indx) throws IOException {
    int x = 0;
    try {
      x = ((Float) xMethod.invoke(event, new Object[] { Integer.valueOf(indx) })).intValue();
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (debugSettings.loggingEnabled) {
        Log.e("twonav", "-- invocationtargetexception en dameXeventId " + cause.getMessage());
      }
      if ((cause instanceof IOException)) {
        throw ((IOException) cause);
      }
      if ((cause instanceof RuntimeException)) {
        throw ((RuntimeException) cause);
      }
      if ((cause instanceof Error)) {
        throw ((Error) cause);
      }
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      if (debugSettings.loggingEnabled) {
        Log.e("twonav", "-- illegalaccessexception " + e.getMessage());
      }
    }
    return x;
  }
  
  /**
   * Works like readPointerX for the y coordinate, without logging the invocation cause.
   */
  private static int readPointerY(MotionEvent event, int indx) throws IOException {
    int y = 0;
    try {
      y = ((Float) yMethod.invoke(event, new Object[] { Integer.valueOf(indx) })).intValue();
    }
    catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if ((cause instanceof IOException)) {
        throw ((IOException) cause);
      }
      if ((cause instanceof RuntimeException)) {
        throw ((RuntimeException) cause);
      }
      if ((cause instanceof Error)) {
        throw ((Error) cause);
      }
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      if (debugSettings.loggingEnabled) {
        Log.e("twonav", "-- illegalaccessexception " + e.getMessage());
      }
    }
    return y;
  }
  
  /**
   * The drawing flag stops a nested call from locking the canvas a second time. The finally block
   * always clears the flag and posts a canvas it locked, even when locking or painting throws.
   */
  public final void drawFrame() {
    Canvas canvas = null;
    // Without pixels the surface has no size yet, so no canvas is locked.
    if ((this.pixels != null) && (!this.drawing)) {
      this.drawing = true;
      try
      {
        // A null dirty rectangle asks for the whole surface.
        canvas = this.holder.lockCanvas(null);
        onDraw(canvas);
      }
      finally
      {
        this.drawing = false;
        if (canvas != null) {
        	this.holder.unlockCanvasAndPost(canvas);
        }
      }
    }
  }
  
  /**
   * Has the engine paint into pixels at the current buffer dimensions, then copies the array to
   * the canvas from origin 0,0 with no alpha. Any throwable from the engine or from the copy is
   * printed and the frame is dropped.
   */
  protected final void onDraw(Canvas canvas)
  {
    if (debugSettings.loggingEnabled) {
      Log.e("twonav", "_________________onDraw(Canvas canvas)");
    }
    if (this.pixels == null) {
      return;
    }
    try
    {
      this.nav.PDAUIEnginePaint(this.bufferWidth, this.bufferHeight, this.pixels);
      canvas.drawBitmap(this.pixels, 0, this.bufferWidth, 0, 0, this.bufferWidth, this.bufferHeight, false, null);
    }
    catch (Throwable exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Only logs; the pixel buffer is sized in surfaceChanged instead.
   */
  protected final void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    if (debugSettings.loggingEnabled) {
      Log.e("twonav", "_________________onSizeChanged " + w + "x" + h);
    }
    super.onSizeChanged(w, h, oldw, oldh);
  }
  
  /**
   * Returns true when the event became a message, and false for unhandled actions or when reading
   * or posting throws, so the framework treats the event as not consumed.
   */
  public final boolean onTouchEvent(MotionEvent event)
  {
    if ((pointerIdMethod == null) || (xMethod == null) || (yMethod == null) || (pointerCountMethod == null))
    {
      // Single-touch fallback when the multi-touch methods are unavailable
      int x = (int)event.getX();
      int y = (int)event.getY();
      // getAction is compared unmasked here, so actions that carry pointer index bits, such as
      // pointer down, fall through to return false.
      int action = event.getAction();
      try {
        if (action == MotionEvent.ACTION_DOWN) {
          this.nav.PDAUIEnginePostMessage(513, x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
          this.nav.PDAUIEnginePostMessage(512, x, y);
        } else if (action == MotionEvent.ACTION_UP) {
          this.nav.PDAUIEnginePostMessage(514, x, y);
        } else {
          return false;
        }
      }catch (Throwable exception) {
        if (debugSettings.loggingEnabled) {
          Log.e("twonav", "-- catch: " + exception.getMessage() + " " + exception.getCause());
        }
        return false; }
      return true;
    }

    int pointerId = 0;
    // Masking drops the pointer index bits, so pointer down and pointer up for any finger match
    // their constants.
    int actionType = event.getAction() & MotionEvent.ACTION_MASK;
    try {
      if (actionType == MotionEvent.ACTION_DOWN) {
        // The first finger down becomes primary; its id is stored before posting, so later moves
        // and ups can be matched against it.
        this.primaryPointerId = readPointerId(event, 0);
        this.nav.PDAUIEnginePostMessage(513, readPointerX(event, 0), readPointerY(event, 0));
      }
      else if (actionType == MotionEvent.ACTION_MOVE) {
        // Each pointer in the event gets one message: the primary id with 512 and any other id
        // with 37382. For example, primary id 0 plus a finger with id 1 produce one 512 and one
        // 37382 per move.
        int numPointers = readPointerCount(event);
        for (int indx = 0; indx < numPointers; indx++) {
          pointerId = readPointerId(event, indx);
          if (pointerId == this.primaryPointerId)
            this.nav.PDAUIEnginePostMessage(512, readPointerX(event, indx), readPointerY(event, indx));
          else
            this.nav.PDAUIEnginePostMessage(37382, readPointerX(event, indx), readPointerY(event, indx));
        }
      }
      else if (actionType == MotionEvent.ACTION_UP) {
        // For ACTION_UP the index bits are normally 0, so this reads the first pointer.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pointerId = readPointerId(event, pointerIndex);

        // A last finger that is not the primary is reported as a secondary release.
        if (this.primaryPointerId == pointerId) {
          this.nav.PDAUIEnginePostMessage(514, readPointerX(event, pointerIndex), readPointerY(event, pointerIndex));
          this.primaryPointerId = -1;
        } else {
          this.nav.PDAUIEnginePostMessage(37381, readPointerX(event, pointerIndex), readPointerY(event, pointerIndex));
          this.secondaryPointerId = -1;
        }
      }
      else if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pointerId = readPointerId(event, pointerIndex);
        // A new finger takes the secondary role while it is free; otherwise it replaces the stored
        // primary id. For example, with primary 0 and secondary 1 held, a third finger with id 2
        // becomes primary and is posted with 513.
        if (this.secondaryPointerId == -1)
        {
          this.secondaryPointerId = pointerId;
          this.nav.PDAUIEnginePostMessage(37380, readPointerX(event, pointerIndex), readPointerY(event, pointerIndex));
        } else {
          this.primaryPointerId = pointerId;
          this.nav.PDAUIEnginePostMessage(513, readPointerX(event, pointerIndex), readPointerY(event, pointerIndex));
        }
      } else {
        // A cancelled gesture ends both roles, so the next fingers start afresh.
        if (actionType == MotionEvent.ACTION_CANCEL) {
          this.primaryPointerId = -1;
          this.secondaryPointerId = -1;
        }
        // Every remaining action other than pointer up, cancel included, is left unhandled.
        if (actionType != MotionEvent.ACTION_POINTER_UP) {
          return false;
        }
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pointerId = readPointerId(event, pointerIndex);

        // Releasing the primary clears only that role; the secondary keeps its id, so its later
        // moves post 37382, and the next pointer down becomes primary.
        if (pointerId == this.primaryPointerId) {
          this.nav.PDAUIEnginePostMessage(514, readPointerX(event, pointerIndex), readPointerY(event, pointerIndex));
          this.primaryPointerId = -1;
        } else {
          // Any id other than the primary releases the secondary role.
          this.nav.PDAUIEnginePostMessage(37381, readPointerX(event, pointerIndex), readPointerY(event, pointerIndex));
          this.secondaryPointerId = -1;
        }
      }
    } catch (Throwable exception) {
      if (debugSettings.loggingEnabled)
        Log.e("twonav", "-- catch: " + exception.getMessage() + " " + exception.getCause());
      return false;
    }
    return true;
  }
  
  /**
   * Resizes the pixel buffer and then posts messages in order: 1026 for a height-only change, 28
   * with the new degrees when the rotation differs, and 1028 on every call.
   */
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    boolean heightOnlyChanged = false;
    if (debugSettings.loggingEnabled) {
      Log.e("twonav", "_________________surfaceChanged{ (" + width + "x" + height + ")");
    }
    // The old size is kept so the new dimensions can be compared against it below.
    int backupWidth = this.bufferWidth;
    final int backupHeight = this.bufferHeight;
    this.bufferWidth = width;
    this.bufferHeight = height;
    // The array only grows. For example, 480x800 allocates 384000 ints, and a later 480x400 keeps
    // that array and bufferSize; onDraw then reads only the first 192000 ints.
    if (this.bufferSize < this.bufferWidth * this.bufferHeight) {
      if (debugSettings.loggingEnabled) {
        Log.e("twonav", "_________________surfaceChanged new buffer size{ (" + this.bufferSize + "->" + this.bufferWidth * this.bufferHeight + ")");
      }
      // Clearing the reference and requesting a collection before allocating lets the old array be
      // reclaimed, so the old and new arrays need not both be live.
      if (this.pixels != null) {
        this.pixels = null;
        System.gc();
      }
      this.bufferSize = (this.bufferWidth * this.bufferHeight);
      this.pixels = new int[this.bufferSize];
    }
    if (debugSettings.loggingEnabled) {
      Log.e("twonav", "_________________mTwoNav.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()");
    }
    // Unlike the constructor, an unknown value maps to 0 here.
    int orientation = ((WindowManager) this.nav.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    if (orientation == Surface.ROTATION_0) {
      orientation = 0;
    } else if (orientation == Surface.ROTATION_90) {
      orientation = 90;
    } else if (orientation == Surface.ROTATION_180) {
      orientation = 180;
    } else if (orientation == Surface.ROTATION_270) {
      orientation = 270;
    } else {
      orientation = 0;
    }
    // This needs the height to change while the width and the rotation stay the same. For example,
    // 480x800 to 480x450 at rotation 0 posts 1026 with keyboardShown true, and going back to
    // 480x800 posts it with false.
    if ((this.bufferHeight != backupHeight) && (this.bufferWidth == backupWidth) && (orientation == this.rotation)) {
      heightOnlyChanged = true;
    } else {
      heightOnlyChanged = false;
    }
    if (debugSettings.loggingEnabled) {
      Log.e("twonav", "_________________surfaceChanged BIGGER: " + heightOnlyChanged);
    }
    if (heightOnlyChanged) {
      // keyboardShown is true only while the 1026 message is posted, and only when the surface
      // got shorter. It is cleared right after.
      if (this.bufferHeight < backupHeight) //backupHeight antiga, el bufferHeight es el nou
        this.nav.keyboardShown = true;
      else
        this.nav.keyboardShown = false;
      this.nav.PDAUIEnginePostMessage(1026, 1, 0);
      this.nav.keyboardShown = false;
    }
    // This comes after the height check, which compared against the old rotation, so a turn is
    // never also taken as a height-only change.
    if (this.rotation != orientation) {
      this.nav.PDAUIEnginePostMessage(28, orientation, 0);
      this.rotation = orientation;
    }
    // Posted on every call, including the first sizing of the surface.
    this.nav.PDAUIEnginePostMessage(1028, 0, 0);
  }
  
  /**
   * Only logs; the buffer waits for the size reported in surfaceChanged.
   */
  public final void surfaceCreated(SurfaceHolder holder) {
    if (debugSettings.loggingEnabled) {
      Log.e("twonav", "_________________surfaceCreated");
    }
  }
  
  public final void surfaceDestroyed(SurfaceHolder holder) {
    if (debugSettings.loggingEnabled) {
      Log.e("twonav", "_________________surfaceDestroyed");
    }
    // Dropping the array stops drawFrame, and resetting bufferSize to -1 makes the next
    // surfaceChanged allocate afresh.
    this.pixels = null;
    this.bufferSize = -1;
  }
}
