/*
 * Stand-in for the Facebook SDK 3 class Request (a sign-in service, not rebuilt):
 * the "me" request answers at once, on the calling thread, with the profile of the account
 * signed in on the stand-in, or with null when the session is not open or no account is signed in.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request() {
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		Map<String, Object> profile = Session.deviceAccount();
		GraphUser user = null;
		if (session != null && session.isOpened() && profile != null) {
			user = new ProfileUser(profile);
		}
		callback.onCompleted(user, new Response());
	}

	private static final class ProfileUser implements GraphUser {
		private final Map<String, Object> map;

		ProfileUser(Map<String, Object> profile) {
			map = new HashMap<String, Object>(profile);
		}

		private String get(String key) {
			Object value = map.get(key);
			return value == null ? null : value.toString();
		}

		public String getName() { return get("name"); }
		public String getLink() { return get("link"); }
		public String getUsername() { return get("username"); }
		public String getId() { return get("id"); }
		public String getFirstName() { return get("first_name"); }
		public String getLastName() { return get("last_name"); }
		public Map<String, Object> asMap() { return map; }
	}
}
