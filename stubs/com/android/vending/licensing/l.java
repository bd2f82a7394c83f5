/*
 * Stand-in for the licence library's callback interface, under the obfuscated name the app calls:
 * a() allows, b() refuses, c() cannot tell, a(m) reports an error in the check itself.
 */
package com.android.vending.licensing;

public interface l {
	void a();

	void a(m error);

	void b();

	void c();
}
