/*
 * Launches TwoNav, takes the service intent it started, and runs TwoNavService with that intent
 * through create, start and destroy, checking the notification manager and foreground state after
 * each step. It then destroys the activity and checks that this stopped the service.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Foreground service: started by the activity, its ongoing notification id 1 opening TwoNav, cancelled on destroy. */
public class ServiceTest extends TwoNavRun {

	@Test
	public void theStartedServiceRunsInTheForegroundWithAnOngoingNotificationUntilDestroyed() throws Exception {
		launch();
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent started = application.getNextStartedService();
		assertEquals(TwoNavService.class.getName(), started.getComponent().getClassName());

		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<TwoNavService> service = Robolectric.buildService(TwoNavService.class, started).create()
				.startCommand(0, 1);
		NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(manager).getNotification(1);
		// Masking keeps only these two flags, so both must be set whatever other flags are.
		int undismissable = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		assertEquals(undismissable, ongoing.flags & undismissable);
		assertEquals("TwoNav Trial", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(TwoNav.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
		// The foreground notification is the one posted under id 1, shown by their shared content
		// intent.
		assertSame(ongoing.contentIntent, shadowOf(service.get()).getLastForegroundNotification().contentIntent);

		service.destroy();
		// destroy cancels id 1 and leaves the foreground.
		assertNull(shadowOf(manager).getNotification(1));
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		// The activity is torn down and navThread joined for up to 2 s before the stopped service
		// is checked.
		app.pause().stop().destroy();
		activity.navThread.join(2000);
		assertEquals(TwoNavService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
	}
}
