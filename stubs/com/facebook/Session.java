/*
 * Stand-in for the Facebook SDK 3 class Session (a sign-in service, not rebuilt).
 * Holds a login state and a static active session. Opening succeeds only when an account has been
 * signed in on the stand-in with signInDeviceAccount (standing for the device's Facebook app);
 * otherwise the login fails. Callbacks come through the calling thread's looper, or at once on a
 * thread without one.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
	private static final String STATE_KEY = "com.facebook.Session.state";
	private static volatile Session activeSession;
	private static volatile Map<String, Object> deviceAccount;

	private volatile SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public Session(Context context) {
	}

	/** Signs an account in on the device (keys: name, link, username, email, id, first_name, last_name). */
	public static void signInDeviceAccount(Map<String, Object> profile) {
		deviceAccount = new HashMap<String, Object>(profile);
	}

	public static void signOutDeviceAccount() {
		deviceAccount = null;
	}

	static Map<String, Object> deviceAccount() {
		return deviceAccount;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(STATE_KEY, session.state.name());
		}
	}

	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		String saved = bundle == null ? null : bundle.getString(STATE_KEY);
		if (saved == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(saved);
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public void openForRead(OpenRequest request) {
		state = deviceAccount != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		List<StatusCallback> toCall = new ArrayList<StatusCallback>();
		if (request != null && request.callback != null) {
			toCall.add(request.callback);
		}
		synchronized (callbacks) {
			for (StatusCallback c : callbacks) {
				if (!toCall.contains(c)) {
					toCall.add(c);
				}
			}
		}
		final SessionState now = state;
		Runnable deliver = () -> {
			for (StatusCallback c : toCall) {
				c.call(this, now, null);
			}
		};
		// As with the SDK, a thread with a looper hears of the change through it, after its
		// current task; a thread without one hears at once.
		if (Looper.myLooper() != null) {
			new Handler(Looper.myLooper()).post(deliver);
		} else {
			deliver.run();
		}
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/** There is no login UI in the stand-in, so there is never a result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
