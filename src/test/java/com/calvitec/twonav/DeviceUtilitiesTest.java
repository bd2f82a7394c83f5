/*
 * Checks the engine-facing utility calls of AndroidUtilitiesBase under Robolectric. Camera and
 * gallery requests are answered through the activity shadow's receiveResult, and their outcome is
 * read back from the entries the engine received. Locale, telephony, contacts and clipboard state
 * are set on shadows or defaults before each query. MediaScanner is registered under the
 * MediaStore authority so the capture path has a provider to call. onEngineThread runs the
 * clipboard calls off the UI thread while it keeps idling the looper.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.calvitec.common.AndroidUtilitiesBase;
import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Device utilities: camera capture, gallery pick, API level, contacts, country, locale, clipboard. */
public class DeviceUtilitiesTest extends TwoNavRun {

	@Test
	public void cameraCaptureReachesEngine() throws Exception {
		// Capture needs a provider for MediaStore's authority; MediaScanner answers its call with
		// the file's own Uri.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		launch().utilities.JNI_CaptureImage("/sdcard/TwoNav/photo.jpg");
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 100 marks the capture, and the output extra carries a file Uri of the path
		// the engine asked for.
		assertEquals(100, started.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/TwoNav/photo.jpg")),
				started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(NavEngine.received().contains("1029 ImageCaptured /sdcard/TwoNav/photo.jpg"));

		// A path inside the app's private data directory is not passed to the camera: a
		// cameraPhoto file in the external cache is used instead, and the engine is told that
		// cache path.
		activity.utilities.JNI_CaptureImage("/data/data/com.calvitec.twonavvelo/files/photo.jpg");
		started = shadowOf(activity).getNextStartedActivityForResult();
		String captured = activity.utilities.getCapturedPath();
		assertTrue(captured, captured.startsWith(activity.getExternalCacheDir().getPath() + "/cameraPhoto"));
		assertEquals(Uri.fromFile(new File(captured)), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(NavEngine.received().contains("1029 ImageCaptured " + captured));
		// A cancelled capture reports ImageCaptured with an empty path.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(NavEngine.received().contains("1029 ImageCaptured "));
	}

	@Test
	public void galleryPickReachesEngine() throws Exception {
		launch().utilities.JNI_ChooseImage();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(200, started.requestCode);
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(NavEngine.received().contains("1029 ImageChosen " + picked));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick reports ImageChosen with nothing after it.
		assertTrue(NavEngine.received().contains("1029 ImageChosen "));
	}

	@Test
	public void deviceQueries() throws Exception {
		AndroidUtilitiesBase utilities = launch().utilities;
		// The test expects 35, the SDK level Robolectric runs it at.
		assertEquals(35, utilities.JNI_GetAPILevel());
		// The default locale is process-wide, so it is restored in finally for later tests.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertEquals(',', utilities.JNI_GetDecimalSymbol());
			assertEquals("de", utilities.JNI_GetLanguageCode());
			Locale.setDefault(Locale.US);
			assertEquals('.', utilities.JNI_GetDecimalSymbol());
			assertEquals("en", utilities.JNI_GetLanguageCode());
		} finally {
			Locale.setDefault(saved);
		}
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkCountryIso("fr");
		// With only a network country set, that country is returned; once a SIM country is set, it
		// wins.
		assertEquals("no SIM: the network's country", "fr", utilities.JNI_GetCountryCode());
		shadowOf(telephony).setSimCountryIso("es");
		assertEquals("es", utilities.JNI_GetCountryCode());
	}

	@Test
	public void contactsPhones() throws Exception {
		launch();
		// Numbers keep only digits and a leading plus, so "+34 600-11-22" becomes +346001122 and
		// "(555) 123.4567" becomes 5551234567, each written as name|number;.
		assertEquals("Home|+346001122;Ann|5551234567;",
				phones(new Object[] { "Home", "+34 600-11-22" }, new Object[] { "Ann", "(555) 123.4567" }));
		// A cursor with no rows gives an empty string.
		assertEquals("", phones());
	}

	/**
	 * Puts a cursor of name and number rows on the resolver's shadow for the Phone content URI and
	 * returns what the contacts call builds from it.
	 */
	private String phones(Object[]... rows) {
		RoboCursor contacts = new RoboCursor();
		contacts.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
		contacts.setResults(rows);
		shadowOf(activity.getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
		return activity.utilities.JNI_GetContactsPhone();
	}

	@Test
	public void clipboardCopyAndPasteFromEngineThread() throws Exception {
		AndroidUtilitiesBase utilities = launch().utilities;
		// JNI_SetTextBuf returns the clipboard text, empty when nothing is on it, and
		// JNI_GetTextBuf puts text on it.
		assertEquals("empty clipboard", "", onEngineThread(utilities::JNI_SetTextBuf));
		onEngineThread(() -> {
			utilities.JNI_GetTextBuf("Calle Mayor 5");
			return null;
		});
		assertEquals("Calle Mayor 5", onEngineThread(utilities::JNI_SetTextBuf));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// A clip holding only a Uri also reads as empty.
		clipboard.setPrimaryClip(ClipData.newRawUri("map", Uri.parse("content://maps/1")));
		assertEquals("a clip without text", "", onEngineThread(utilities::JNI_SetTextBuf));
	}

	/** The device's media scanner, which leaves a scanned file's address as it is. */
	public static final class MediaScanner extends ContentProvider {
		/**
		 * Answers any method by wrapping the argument path as a file Uri under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String argument, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(argument)));
			return scanned;
		}

		/**
		 * Returning true marks the provider as loaded.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Runs a call on a thread of its own, as the engine does, idling the UI thread until it ends. */
	private static <T> T onEngineThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// Up to 250 rounds of idle plus 20 ms, about 5 s; get with a zero timeout then returns the
		// result or rethrows the call's failure wrapped in ExecutionException.
		for (int i = 0; i < 250 && !task.isDone(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue("the call did not end", task.isDone());
		return task.get(0, TimeUnit.SECONDS);
	}
}
