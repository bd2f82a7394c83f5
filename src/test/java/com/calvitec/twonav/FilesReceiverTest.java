/*
 * Opens FilesReceiver once for each action and MIME type pair in the table, every intent carrying
 * both a text and a stream extra, and checks that setup leaves the activity not finishing.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

/** FilesReceiver: opened with shared text/plain intents and with others, it reads without failing. */
public class FilesReceiverTest extends TwoNavRun {

	@Test
	public void opensWithSharedAndOtherIntents() {
		String[][] opened = { { Intent.ACTION_SEND, "text/plain" }, { Intent.ACTION_SEND_MULTIPLE, "text/plain" },
				{ Intent.ACTION_VIEW, "text/plain" }, { Intent.ACTION_SEND, "image/png" }, { Intent.ACTION_SEND, null },
				{ Intent.ACTION_MAIN, "text/plain" }, { null, null } };
		for (String[] open : opened) {
			// Null entries leave the intent with no action or no type, so those rows cover intents
			// missing either.
			Intent intent = new Intent(open[0]).setType(open[1]);
			intent.putExtra(Intent.EXTRA_TEXT, "shared text");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/track.gpx"));
			FilesReceiver receiver = Robolectric.buildActivity(FilesReceiver.class, intent).setup().get();
			assertFalse(receiver.isFinishing());
		}
	}
}
