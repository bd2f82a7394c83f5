/*
 * Declares the one step that picks an EGLConfig for a display; BaseConfigChooser implements it.
 */
package com.calvitec.twonav;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract interface EglConfigChooser
{
abstract EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
