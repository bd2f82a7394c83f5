/*
 * Reacts to Facebook session state changes: an opened session starts an asynchronous request for
 * the current user, which FacebookUserCallback answers, while a failed login finishes the Facebook
 * activity. Other unopened states only log, and the activity waits for the next change.
 */
package com.calvitec.twonav;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

final class FacebookSessionCallback implements
		Session.StatusCallback {
	final TwoNavFacebook facebook;

	FacebookSessionCallback(TwoNavFacebook facebook) {
		this.facebook = facebook;
	}

	@Override
	public final void call(Session session, SessionState state,
			Exception exception) {

		if (this.facebook.logConfig.loggingEnabled) {
			Log.d("twonav", "***** facebook call " + state.toString());
		}

		if (session.isOpened()) {
			Request.executeMeRequestAsync(session,
					new FacebookUserCallback(this));
		} else {
			if (this.facebook.logConfig.loggingEnabled) {
				Log.d("twonav", "***** facebook session NO opened "
						+ state.toString());
			}

			if (state == SessionState.CLOSED_LOGIN_FAILED) {
				// error al obtener los datos, salimos
				if (this.facebook.logConfig.loggingEnabled) {
					Log.d("twonav", "***** facebook CLOSED_LOGIN_FAILED!!!");
				}
				this.facebook.facebookInstance.finish();
			}
		}

	}
}
