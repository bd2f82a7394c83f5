/*
 * Creates and destroys EGL window surfaces by passing straight through to EGL10, with a null
 * attribute list on creation. EglHelper reaches it through the owning view's surfaceFactory field.
 */
package com.calvitec.twonav;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class DefaultWindowSurfaceFactory
implements EglWindowSurfaceFactory
{
@Override
public final EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
{
return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
}

@Override
public final void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
{
egl.eglDestroySurface(display, surface);
}
}
