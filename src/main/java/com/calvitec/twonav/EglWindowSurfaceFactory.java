/*
 * Declares how window surfaces are made and released. EglHelper calls both through the view's
 * surfaceFactory, and it unbinds the current surface before each destroy.
 */
package com.calvitec.twonav;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public abstract interface EglWindowSurfaceFactory
{
abstract EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

abstract void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
