package com.calvitec.twonav;

import javax.microedition.khronos.opengles.GL;

/**
 * Supplies the GL object tied to a view.
 */
public interface GlProvider {
    /**
     * Return the gl object associated with this view.
     */
    public GL getGL();
}
