/*
 * Watches Facebook session changes and, once the session is open, calls the activity's
 * runOnUiThreadAndWait; any other state is ignored.
 */
package com.calvitec.twonav;

import com.facebook.Session;
import com.facebook.SessionState;

final class SessionStatusCallback implements Session.StatusCallback {

    final TwoNav activity;

    SessionStatusCallback(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void call(Session session, SessionState state,
            Exception exception) {
        if (session.isOpened()) {
            activity.runOnUiThreadAndWait();
        }
    }
}
