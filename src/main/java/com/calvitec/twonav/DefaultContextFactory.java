/*
 * Creates and destroys the EGL context through the EGL10 object passed in, using the given display
 * and config. It keeps no state of its own between the two calls.
 */
package com.calvitec.twonav;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class DefaultContextFactory
implements EglContextFactory
{
@Override
public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
{
// A new context that shares nothing, with default attributes.
return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
}

@Override
public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
{
egl.eglDestroyContext(display, context);
}
}
