/*
 * Stand-in for the Facebook SDK 3 interface GraphUser (a sign-in service, not rebuilt):
 * the profile of the signed-in account, as returned by the "me" request.
 */
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
	String getName();
	String getLink();
	String getUsername();
	String getId();
	String getFirstName();
	String getLastName();
	Map<String, Object> asMap();
}
