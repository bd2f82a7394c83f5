/*
 * Declares how an EGL context is made and released. EglHelper calls createContext in start and
 * destroyContext in finish, through the view's contextFactory.
 */
package com.calvitec.twonav;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract interface EglContextFactory
{
abstract EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);

abstract void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
