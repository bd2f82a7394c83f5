/*
 * Picks an EGL config in two passes over mConfigSpec: the first eglChooseConfig call only counts
 * the matches, and the second fills an array of exactly that size. The subclass's selectConfig
 * then picks one entry from that array. Zero matches or a null pick throws
 * IllegalArgumentException.
 */
package com.calvitec.twonav;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class BaseConfigChooser
implements EglConfigChooser
{
protected int[] mConfigSpec;

public BaseConfigChooser(int[] configSpec)
{
this.mConfigSpec = configSpec;
}

@Override
public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
{
int[] numConfig = new int[1];

// A null array with size 0 makes this call write only the match count into numConfig[0].
egl.eglChooseConfig(display, this.mConfigSpec, null, 0, numConfig);
int numConfigs = numConfig[0];

if (numConfigs <= 0) {
throw new IllegalArgumentException("No configs match configSpec");
}

EGLConfig[] configs = new EGLConfig[numConfigs];
egl.eglChooseConfig(display, this.mConfigSpec, configs, numConfigs, numConfig);

EGLConfig config = selectConfig(egl, display, configs);
if (config == null) {
throw new IllegalArgumentException("No config chosen");
}

return config;
}

abstract EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
}
