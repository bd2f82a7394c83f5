/*
 * Receives license check results and, while a billing check is pending and the app is a full
 * version, posts a result code to the app engine through sendMessages, then unregisters the
 * billing receivers. a() posts 602, b() and c() post 604, and a(error) hands off to c().
 * sendMessages picks which values to post from the package name and records in
 * twoNav.licenseCheckPending whether any required post failed.
 */
package com.calvitec.twonav;

import android.util.Log;

import java.util.GregorianCalendar;
import java.util.Random;

final class MyLicenseCheckerCallback
		implements com.android.vending.licensing.l {

	final TwoNav app;
	TwoNav twoNav;
	
	private void sendMessages(int code)
	{
		// Package names matching none of the checks fall into the else branch and count as all
		// sent, so nothing is left pending.
		boolean allSent = false;
		if (app.getApplicationContext().getPackageName().equals("com.calvitec.twonavfull") ||
			app.getApplicationContext().getPackageName().equals("com.calvitec.twonavvelo")) 
			{
				if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "SendMessages TNF"+ code);
				allSent  = sendRandomizedMessage(code, 975);
			}
		else
		{
			allSent = true;
			if (app.getApplicationContext().getPackageName().equals("com.mapnav.full.centroametica")) 
			{
				if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "SendMessages MEF"+ code);
				// The && skips the second post when the first one fails.
				allSent  = sendRandomizedMessage(code, 996) && sendRandomizedMessage(code, 1557); 
			}
			else if (app.getApplicationContext().getPackageName().equals("com.calvitec.twonavtourism.MenorcaCamiCavalls.full")) 
			{
				if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "SendMessages MEF"+ code);
				allSent  = sendRandomizedMessage(code, 971) && sendRandomizedMessage(code, 1721); 
			}
		}
		
		// Pending stays true only when a required post returned false.
		twoNav.licenseCheckPending = (allSent?false:true);
	}
	

	// posts the value split into two random parts that add up to it
	private boolean sendRandomizedMessage(int code, int initialParam) {
		// random lies in 0 to 1999, so for 975 and 300 the posts carry 675 and 300, which add back
		// to 975. The first part goes negative when random exceeds initialParam.
		int random = new Random(GregorianCalendar.getInstance().getTimeInMillis()).nextInt(2000);
		return app.PDAUIEnginePostMessage(code,
				initialParam - random, random) == true;

	}

	private boolean canSendMessages() {
		return twoNav.isFullVersion();
	}


	public MyLicenseCheckerCallback(TwoNav mainApp,TwoNav twoNav) {
		super();
		this.app = mainApp;
		this.twoNav = twoNav;
	}

	@Override
	public final void a() {
		if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "MyLicenseCheckerCallback Allow");
		if (twoNav.billingCheckPending && canSendMessages()) {
			if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "MyLicenseCheckerCallback SendMessages");
			sendMessages(602);
		}
		twoNav.unregisterBillingReceivers();
	}

	@Override
	public final void a(com.android.vending.licensing.m error) {
		if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "MyLicenseCheckerCallback Error " + error.name());
		// Errors take the same path as c(), posting 604 when a check is pending.
		c();
		twoNav.unregisterBillingReceivers();
	}

	@Override
	public final void b() {
		if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "MyLicenseCheckerCallback don't Allow");
		if (twoNav.billingCheckPending && canSendMessages()) {
			if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "MyLicenseCheckerCallback SendMessages");
			sendMessages(604);
		}
		twoNav.unregisterBillingReceivers();
	}

	@Override
	public final void c() {
		if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "MyLicenseCheckerCallback don't know if Allow");
		if (twoNav.billingCheckPending && canSendMessages()) {
			if (TwoNav.appConfig.loggingEnabled) Log.v("twonav", "MyLicenseCheckerCallback SendMessages");
			sendMessages(604);
		}
		twoNav.unregisterBillingReceivers();
	}
}
