/*
 * Owns one EGL display, config, context and window surface for a GLRenderView, and takes the
 * config chooser, context factory, surface factory, GL wrapper and debug flags from that view.
 * start must run first: it initializes the display, picks the config and builds the context,
 * leaving no surface. createSurface then binds a new window surface and returns the GL to draw
 * with, and swap presents each frame. destroySurface releases only the surface, while finish
 * destroys the context and terminates the display.
 */
package com.calvitec.twonav;

import android.opengl.GLDebugHelper;
import android.view.SurfaceHolder;

import java.io.Writer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

final class EglHelper
{
EGLContext eglContext;
EGLConfig eglConfig;
EGL10 egl;
EGLDisplay eglDisplay;
EGLSurface eglSurface;
private final GLRenderView owner;

public EglHelper(GLRenderView owner)
{
  this.owner = owner;
}

public final GL createSurface(SurfaceHolder holder)
{
  // An earlier surface is first unbound from the context and then destroyed, so each call leaves
  // only the new surface alive.
  if ((this.eglSurface != null) && (this.eglSurface != EGL10.EGL_NO_SURFACE))
  {
    this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

    this.owner.surfaceFactory.destroySurface(this.egl, this.eglDisplay, this.eglSurface);
  }

  this.eglSurface = this.owner.surfaceFactory.createWindowSurface(this.egl, this.eglDisplay, this.eglConfig, holder);

  if ((this.eglSurface == null) || (this.eglSurface == EGL10.EGL_NO_SURFACE))
  {
    throw new RuntimeException("createWindowSurface failed");
  }

  if (!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext))
  {
    throw new RuntimeException("eglMakeCurrent failed.");
  }

  GL gl = this.eglContext.getGL();
  if (this.owner.glWrapper != null)
  {
    gl = this.owner.glWrapper.getGL();
  }

  // Bit 0x1 of debugFlags turns on GL error checks, and bit 0x2 sends call logging to a LogWriter.
  // With either bit set, the GL, or the wrapper's GL, is wrapped by GLDebugHelper.
  if ((this.owner.debugFlags & 0x3) != 0)
  {
    int configFlags = 0;
    Writer log = null;
    if ((this.owner.debugFlags & 0x1) != 0)
    {
      configFlags |= GLDebugHelper.CONFIG_CHECK_GL_ERROR;
    }
    if ((this.owner.debugFlags & 0x2) != 0)
    {
      log = new LogWriter();
    }
    gl = GLDebugHelper.wrap(gl, configFlags, log);
  }
  return gl;
}

public final void start()
{
  this.egl = ((EGL10)EGLContext.getEGL());

  this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

  int[] version = new int[2];
  this.egl.eglInitialize(this.eglDisplay, version);

  this.eglConfig = this.owner.configChooser.chooseConfig(this.egl, this.eglDisplay);

  this.eglContext = this.owner.contextFactory.createContext(this.egl, this.eglDisplay, this.eglConfig);

  if ((this.eglContext == null) || (this.eglContext == EGL10.EGL_NO_CONTEXT))
  {
    throw new RuntimeException("createContext failed");
  }

  this.eglSurface = null;
}

public final boolean swap()
{
  this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface);

  // Returns false only when the error read after the swap is a lost context; any other error still
  // returns true.
  return this.egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
}

public final void destroySurface()
{
  if ((this.eglSurface != null) && (this.eglSurface != EGL10.EGL_NO_SURFACE))
  {
    this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

    this.owner.surfaceFactory.destroySurface(this.egl, this.eglDisplay, this.eglSurface);
    this.eglSurface = null;
  }
}

public final void finish()
{
  if (this.eglContext != null)
  {
    this.owner.contextFactory.destroyContext(this.egl, this.eglDisplay, this.eglContext);
    this.eglContext = null;
  }
  if (this.eglDisplay != null)
  {
    this.egl.eglTerminate(this.eglDisplay);
    this.eglDisplay = null;
  }
}
}
