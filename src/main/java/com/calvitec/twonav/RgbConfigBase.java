/*
 * Chooses, among the configs matching its spec, the one whose four attribute values lie closest to
 * redSize, greenSize, blueSize and alphaSize. Only configs meeting the minimums depthSize and
 * stencilSize count. selectConfig reads each attribute through one reused buffer and keeps the
 * first config with the smallest summed difference, or null if none qualifies.
 */
package com.calvitec.twonav;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class RgbConfigBase
extends BaseConfigChooser
{
private int[] attribBuffer = new int[1];

protected int redSize = 4;
protected int greenSize = 4;
protected int blueSize = 4;
protected int alphaSize = 0;
protected int depthSize = 16;
protected int stencilSize = 0;

public RgbConfigBase()
{
super(new int[] { 12324, 4, 12323, 4, 12322, 4, 12321, 0, 
12325, 16, 12326, 0, 12344 });
}

private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
{
// A failed attribute query counts as 0.
return egl.eglGetConfigAttrib(display, config, attribute, this.attribBuffer) ? this.attribBuffer[0] : 0;
}

@Override
public final EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configList)
{
  EGLConfig closestConfig = null;

  int closestDistance = 1000;
  int numConfigs = configList.length;
  for (int i = 0; i < numConfigs; i++)
  {
    EGLConfig config = configList[i];

    int d = getConfigAttrib(egl, display, config, 12325);
    int s = getConfigAttrib(egl, display, config, 12326);

    if ((d >= this.depthSize) && (s >= this.stencilSize))
    {
      int re = getConfigAttrib(egl, display, config, 12324);
      int gr = getConfigAttrib(egl, display, config, 12323);
      int bl = getConfigAttrib(egl, display, config, 12322);
      int al = getConfigAttrib(egl, display, config, 12321);
      // For example, values 5, 6, 5, 0 against wanted 4, 4, 4, 0 give 1 + 2 + 1 + 0 = 4. The
      // strict comparison below keeps the earlier config on ties.
      int distance = 
        Math.abs(re - this.redSize) + 
        Math.abs(gr - this.greenSize) + 
        Math.abs(bl - this.blueSize) + 
        Math.abs(al - this.alphaSize);
      if (distance < closestDistance)
      {
        closestDistance = distance;
        closestConfig = config;
      }
    }
  }

  return closestConfig;
}
}
