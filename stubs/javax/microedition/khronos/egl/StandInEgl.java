/*
 * Plain renderer stand-in for EGL under Robolectric (no GPU or EGL library here). It offers two
 * configs (RGB565 with a 16-bit depth buffer, RGBA8888 with 24-bit depth and 8-bit stencil),
 * chooses among them by the requested minimum sizes, and keeps displays, contexts and window
 * surfaces as plain objects. A context's GL object accepts every GL call and draws nothing.
 * Swapping a current surface counts a frame on it.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

final class StandInEgl implements EGL10 {
	static final int EGL_SUCCESS = 0x3000;
	static final int EGL_BAD_DISPLAY = 0x3008;
	static final int EGL_BAD_SURFACE = 0x300D;

	/** Attribute and value pairs, ended by EGL_NONE (0x3038). */
	static final class Config extends EGLConfig {
		final int[] attributes;

		Config(int... attributes) {
			this.attributes = attributes;
		}

		int get(int attribute) {
			for (int i = 0; i < attributes.length; i += 2) {
				if (attributes[i] == attribute) {
					return attributes[i + 1];
				}
			}
			return 0;
		}
	}

	static final class Display extends EGLDisplay {
		boolean initialized;
	}

	static final class Surface extends EGLSurface {
		final Object nativeWindow;
		int framesSwapped;
		boolean destroyed;

		Surface(Object nativeWindow) {
			this.nativeWindow = nativeWindow;
		}
	}

	static final class Context extends EGLContext {
		final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? 0
						: method.getReturnType() == boolean.class ? false : null);

		@Override
		public javax.microedition.khronos.opengles.GL getGL() {
			return gl;
		}
	}

	// red, green, blue, alpha, depth, stencil sizes
	private static final Config[] CONFIGS = {
			new Config(0x3024, 5, 0x3023, 6, 0x3022, 5, 0x3021, 0, 0x3025, 16, 0x3026, 0),
			new Config(0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3021, 8, 0x3025, 24, 0x3026, 8) };

	private final Display display = new Display();
	private Surface current;
	private int error = EGL_SUCCESS;

	@Override
	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return display;
	}

	@Override
	public boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
		if (d != display) {
			error = EGL_BAD_DISPLAY;
			return false;
		}
		display.initialized = true;
		if (majorMinor != null) {
			majorMinor[0] = 1;
			majorMinor[1] = 0;
		}
		return true;
	}

	/**
	 * Every requested attribute is treated as a minimum size, and an attribute neither config
	 * lists reads as 0, so asking for it above 0 matches nothing; real EGL matches some attributes
	 * exactly or as bitmasks.
	 */
	@Override
	public boolean eglChooseConfig(EGLDisplay d, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		List<Config> matches = new ArrayList<>();
		for (Config config : CONFIGS) {
			boolean ok = true;
			for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != 0x3038; i += 2) {
				ok &= config.get(attribList[i]) >= attribList[i + 1];
			}
			if (ok) {
				matches.add(config);
			}
		}
		int count = configs == null ? matches.size() : Math.min(configSize, matches.size());
		for (int i = 0; configs != null && i < count; i++) {
			configs[i] = matches.get(i);
		}
		numConfig[0] = count;
		return true;
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
		if (!(config instanceof Config)) {
			return false;
		}
		value[0] = ((Config) config).get(attribute);
		return true;
	}

	/**
	 * Config, share context and attributes are ignored, and an uninitialized display gives
	 * EGL_NO_CONTEXT without setting an error, where real EGL records EGL_NOT_INITIALIZED.
	 */
	@Override
	public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext shareContext, int[] attribList) {
		return display.initialized ? new Context() : EGL_NO_CONTEXT;
	}

	/**
	 * Always succeeds, whatever context is passed.
	 */
	@Override
	public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
		return true;
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object nativeWindow, int[] attribList) {
		return nativeWindow == null ? EGL_NO_SURFACE : new Surface(nativeWindow);
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
		if (surface == current) {
			current = null;
		}
		if (surface instanceof Surface) {
			((Surface) surface).destroyed = true;
		}
		return true;
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
		current = draw instanceof Surface ? (Surface) draw : null;
		return true;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
		if (surface != current || current == null || current.destroyed) {
			error = EGL_BAD_SURFACE;
			return false;
		}
		current.framesSwapped++;
		return true;
	}

	@Override
	public int eglGetError() {
		int last = error;
		error = EGL_SUCCESS;
		return last;
	}

	@Override
	public boolean eglTerminate(EGLDisplay d) {
		display.initialized = false;
		return true;
	}
}
