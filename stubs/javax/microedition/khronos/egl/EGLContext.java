/*
 * Stand-in for Android's EGLContext, for runs under Robolectric: Android's getEGL() builds the
 * native EGL implementation, which needs the device's EGL library. This one hands out the plain
 * renderer stand-in, StandInEgl.
 */
package javax.microedition.khronos.egl;

public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new StandInEgl();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract javax.microedition.khronos.opengles.GL getGL();
}
