/*
 * Runs an EGL render loop for a GLRenderView on its own thread. It takes the shared renderLock
 * permit and starts an EglHelper, then loops: it drains queued Runnables and waits on its own
 * monitor until it is unpaused, has a surface of positive size and has something to draw. It
 * creates the EGL surface when needed and swaps buffers. requestExit sets the exit flag, notifies
 * and joins. On exit the EGL surface and context are torn down and the permit is returned.
 */
package com.calvitec.twonav;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;

final class RenderThread extends Thread {
    // This flag controls terminating the thread.
    private boolean exitRequested;
    // For synchronization with the main event thread:
    private boolean surfaceDestroyed;
    /**
     * Must be true, together with a positive width and height, before the loop leaves its wait.
     */
    private boolean hasSurface;
    /**
     * While paused, the EGL surface and context are torn down at the top of each pass and
     * restarted once the wait ends.
     */
    private boolean paused;
    /**
     * Lets one frame through when renderMode is not 1; it is cleared as soon as the wait ends.
     */
    private boolean sizeChanged;
    private RenderCallback renderCallback;

    // Once the thread is started, all accesses to the following member
    // variables are protected by this thread's monitor:
    private int width;
    private int height;
    /**
     * Mode 1 draws on every pass while the size is positive; any other value draws only after a
     * size change.
     */
    private int renderMode;
    /**
     * Pending Runnables, run in insertion order on this thread at the start of each pass.
     */
    private ArrayList eventQueue = new ArrayList();

    /**
     * Null until the render permit is held, which is how the outer finally decides whether to
     * release the permit.
     */
    private EglHelper eglHelper;
    /**
     * Supplies the holder for the EGL surface; its needsSurface flag requests a new one.
     */
    GLRenderView surface;

    /**
     * Removes and returns the oldest queued task, or null when the queue is empty. run already
     * holds the monitor here, and Java monitors are reentrant.
     */
    private Runnable nextEvent() {
        Runnable task = null;
        synchronized (this) {
            if (eventQueue.size() > 0) {
                task = (Runnable) eventQueue.remove(0);
            }
        }
        return task;
    }

    /**
     * Must not be called on the render thread itself, since join would then wait forever.
     */
    public final void requestExit() {
        synchronized (this) {
            exitRequested = true;
            notify();
        }
        try {
            join();
        } catch (InterruptedException ex) {
            // An interrupt ends the wait early and restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void run() {
        try {
            try {
                // An interrupt before the semaphore is acquired returns at once. The outer finally
                // then releases nothing, as eglHelper is set only once the permit is taken.
                GLRenderView.renderLock.acquire();
            } catch (InterruptedException ex) {
                return;
            }
            eglHelper = new EglHelper(surface);
            try {
                // Both start true, so the first frame also handles renderer setup and a size
                // change.
                boolean createRenderer = true;
                boolean notifySizeChanged = true;
                eglHelper.start();
                while (true) {
                    boolean restartEglHelper;
                    boolean createGlSurface;
                    int returnedWidth;
                    int returnedHeight;
                    // Exit is checked here and again in the wait loop, so an exit request ends the
                    // loop at either point.
                    if (!exitRequested) {
                        synchronized (this) {
                            while (true) {
                                Runnable event = nextEvent();
                                if (event == null) {
                                    break;
                                }
                                // Events run while the monitor is held, so they can change state
                                // flags without more locking, but requestExit blocks until they
                                // finish.
                                event.run();
                            }
                            // restartEglHelper carries the need to restart EGL past the wait.
                            if (paused) {
                                eglHelper.destroySurface();
                                eglHelper.finish();
                                restartEglHelper = true;
                            } else {
                                restartEglHelper = false;
                            }
                            // Wait until there is a surface with a valid size that needs drawing.
                            while (!exitRequested
                                    && (paused || !hasSurface
                                    || !(width > 0 && height > 0 && (sizeChanged || renderMode == 1)))) {
                                // The first pass without a surface destroys the EGL surface once,
                                // records this in surfaceDestroyed and notifies threads waiting on
                                // this monitor.
                                if (!hasSurface && !surfaceDestroyed) {
                                    eglHelper.destroySurface();
                                    surfaceDestroyed = true;
                                    this.notify();
                                }
                                // Releases the monitor while waiting and resumes on notify, such
                                // as the one in requestExit.
                                this.wait();
                            }
                            if (!exitRequested) {
                                // Size and surface request are copied under the lock, so the
                                // drawing below works on stable values.
                                createGlSurface = surface.needsSurface;
                                returnedWidth = width;
                                returnedHeight = height;
                                surface.needsSurface = false;
                                // With a mode other than 1, an 800 by 480 surface draws once after
                                // a size change, and the next pass waits again.
                                sizeChanged = false;
                                // A surface that comes back after being destroyed forces a new EGL
                                // surface even if needsSurface was not set.
                                if (hasSurface && surfaceDestroyed) {
                                    surfaceDestroyed = false;
                                    createGlSurface = true;
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                    // After a pause, restarting EGL also forces a new surface and renderer setup.
                    if (restartEglHelper) {
                        eglHelper.start();
                        createGlSurface = true;
                        createRenderer = true;
                    }
                    if (createGlSurface) {
                        // Each new EGL surface also marks the size as changed.
                        eglHelper.createSurface(surface.getHolder());
                        notifySizeChanged = true;
                    }
                    // The render callback is read but not invoked.
                    if (createRenderer) {
                        RenderCallback callback = renderCallback;
                        EGLConfig config = eglHelper.eglConfig;
                        createRenderer = false;
                    }
                    if (notifySizeChanged) {
                        RenderCallback callback = renderCallback;
                        notifySizeChanged = false;
                    }
                    // After the wait this always holds, because the wait loop only exits without
                    // an exit request once width and height are above zero.
                    if (returnedWidth > 0 && returnedHeight > 0) {
                        RenderCallback callback = renderCallback;
                        eglHelper.swap();
                    }
                }
            } finally {
                // Runs on every way out of the loop, including the exit breaks, tearing down the
                // EGL surface and context.
                eglHelper.destroySurface();
                eglHelper.finish();
            }
        } catch (InterruptedException ex) {
            // fall thru and exit normally
        } finally {
            // Releases only when the permit was taken, which a non-null eglHelper marks.
            if (eglHelper != null) {
                GLRenderView.renderLock.release();
            }
        }
    }
}
