/*
 * When a dialog is cancelled, stops the engine, releases devices and unregisters receivers on the
 * activity, and then may close it.
 */
package com.calvitec.twonav;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

    final TwoNav activity;

    CancelListener(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.stopEngine();
        activity.releaseDevices();
        activity.unregisterReceivers();
        // The activity finishes only when runMode is 1 and exitAfterRun is set; otherwise it stays
        // open after the teardown.
        if (activity.runMode == 1 && activity.exitAfterRun) {
            activity.finish();
        }
    }
}
