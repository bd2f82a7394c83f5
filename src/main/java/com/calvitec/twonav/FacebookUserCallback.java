/*
 * Receives the current Facebook user and passes the name, profile link, username, email, id, first
 * name and last name to TwoNav.SendFacebookData. It then finishes the Facebook activity. The
 * activity is finished on success and on failure alike, so the login flow ends after one user
 * request.
 */
package com.calvitec.twonav;

import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

final class FacebookUserCallback implements
		Request.GraphUserCallback {

	final FacebookSessionCallback sessionCallback;

	FacebookUserCallback(FacebookSessionCallback sessionCallback) {
		this.sessionCallback = sessionCallback;
	}

	@Override
	public final void onCompleted(GraphUser user, Response response) {

		try {

			if (this.sessionCallback.facebook.logConfig.loggingEnabled) {
				Log.d("twonav", "***** facebook onCompleted");
			}

			// app specific data from Facebook
			TwoNav.SendFacebookData(user.getName(), user.getLink(), user
					.getUsername(), user.asMap().get("email").toString(), user
					.getId(), user.getFirstName(), user.getLastName());

			if (this.sessionCallback.facebook.logConfig.loggingEnabled) {
				Toast
						.makeText(
								this.sessionCallback.facebook.facebookInstance,
								"***** facebook Datos de Facebook capturados correctamente!!!",
								Toast.LENGTH_LONG).show();
			}

			// todos los datos capturados, pasamos al estado siguiente
			this.sessionCallback.facebook.facebookInstance.finish();

		} catch (Throwable e) {

			// Failed to fetch user details from Facebook
			if (this.sessionCallback.facebook.logConfig.loggingEnabled) {
				Toast.makeText(
						this.sessionCallback.facebook.facebookInstance,
						"Error capturando Datos de Facebook!!! " + e.toString(),
						Toast.LENGTH_LONG).show();
			}

			// error al obtener los datos, salimos
			this.sessionCallback.facebook.facebookInstance.finish();
		}
	}
}
