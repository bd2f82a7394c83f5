/*
 * Stand-in for the Facebook SDK 3 class Response (a sign-in service, not rebuilt):
 * an empty answer object handed to request callbacks; it carries nothing.
 */
package com.facebook;

public class Response {
	public Response() {
	}
}
