/*
 * Writer that buffers characters and sends each completed line to the Android verbose log under
 * the tag GLSurfaceView.
 */
package com.calvitec.twonav;

import android.util.Log;

import java.io.Writer;

final class LogWriter extends Writer {

    @Override
    public void close() {
        // Close and flush both emit any partial line left without a trailing newline.
        flushBuilder();
    }

    @Override
    public void flush() {
        flushBuilder();
    }

    @Override
    public void write(char[] buf, int offset, int count) {
        for(int i = 0; i < count; i++) {
            char c = buf[offset + i];
            // A newline ends the line and is not logged. Writing "ab\ncd" logs "ab" and keeps "cd"
            // until the next newline, flush or close.
            if ( c == '\n') {
                flushBuilder();
            }
            else {
                mBuilder.append(c);
            }
        }
    }

    private void flushBuilder() {
        // An empty buffer logs nothing, so blank lines are dropped.
        if (mBuilder.length() > 0) {
            Log.v("GLSurfaceView", mBuilder.toString());
            mBuilder.delete(0, mBuilder.length());
        }
    }

    private StringBuilder mBuilder = new StringBuilder();
}
