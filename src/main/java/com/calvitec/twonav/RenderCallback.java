/*
 * Empty marker type for the callback that RenderThread holds.
 */
package com.calvitec.twonav;

public interface RenderCallback {
}
