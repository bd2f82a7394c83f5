/*
 * Sends a removed push registration id to the engine as command 3220, logging the id first if
 * logging is on.
 */
package com.calvitec.twonav;

import android.util.Log;

final class PushUnregisteredTask implements Runnable {

    final String deviceRegistrationId;

    PushUnregisteredTask(String deviceRegistrationId) {
        this.deviceRegistrationId = deviceRegistrationId;
    }
    
    @Override
    public void run() {
        if (TwoNav.appConfig.loggingEnabled) {
            Log.i("twonav", "Push PushUnregistered deviceRegistrationID:"+deviceRegistrationId);
        }
        // Unlike registration, this runs whatever pushEnabled holds and ignores the command's
        // result.
        TwoNav.PDAUIEngineRunCommand(3220, deviceRegistrationId);        
    }
}
