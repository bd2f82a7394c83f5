/*
 * Passes a new push registration id to the engine as command 3219 while push is enabled, logging
 * the id first if logging is on.
 */
package com.calvitec.twonav;

import android.util.Log;

final class PushRegisteredTask implements Runnable {

    final String deviceRegistrationId;

    PushRegisteredTask(String deviceRegistrationId) {
        this.deviceRegistrationId = deviceRegistrationId;
    }
    
    @Override
    public void run() {
        if (TwoNav.appConfig.loggingEnabled) {
            Log.i("twonav", "Push PushRegistered deviceRegistrationID:"+deviceRegistrationId);
        }
        if (TwoNav.pushEnabled) {
            // A true result from the command turns pushEnabled off, so later registrations skip
            // the call. A false result leaves it on.
            TwoNav.pushEnabled = !TwoNav.PDAUIEngineRunCommand(3219, deviceRegistrationId);
        }
    }
}
