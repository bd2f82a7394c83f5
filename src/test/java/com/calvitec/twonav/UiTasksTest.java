/*
 * Drives the activity's engine callbacks through callJni, lets the main looper run with idle(),
 * and then checks two things: what the engine recorded and the view state that results. Each test
 * starts from launch() in TwoNavRun. The error-dialog tests first turn the files directory into a
 * plain file, so the engine's loop returns at once and the activity shows its error dialog.
 * Expected entries are the strings the engine records, such as a message number and its two
 * parameters joined by spaces.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** UI tasks: keyboard, floating edit box, sand clock, timer tick, error dialog with CancelListener, ShowViewTask. */
public class UiTasksTest extends TwoNavRun {

	/**
	 * Counts exact whole-entry matches in a copy of the engine's record, so a test can prove that
	 * a message went out once and was not repeated.
	 */
	static int count(String entry) {
		return Collections.frequency(NavEngine.received(), entry);
	}

	@Test
	public void keyboardIsShownOnceUntilHidden() throws Exception {
		launch();
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		callJni(activity, "JNI_ShowVirtualKeyboardCallBack");
		// A second show request before any hide must not post another 1026 message, so the count
		// below stays at 1.
		callJni(activity, "JNI_ShowVirtualKeyboardCallBack");
		idle();
		assertEquals(1, count("1026 1 0"));
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		callJni(activity, "JNI_HideVirtualKeyboardCallBack");
		idle();
		assertEquals(1, count("1026 0 0"));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		// After a hide, a show posts again, so the count rises to 2.
		callJni(activity, "JNI_ShowVirtualKeyboardCallBack");
		idle();
		assertEquals(2, count("1026 1 0"));
	}

	@Test
	public void floatingEditBoxIsPlacedAndSendsItsText() throws Exception {
		launch();
		// Hiding before any box exists leaves the field null, so no EditText is built just to be
		// hidden.
		callJni(activity, "JNI_ShowEditTextCallBack", false, 0, 0, 0, 0, "");
		idle();
		assertNull(activity.floatingEditText);
		callJni(activity, "JNI_ShowEditTextCallBack", true, 20, 100, 280, 60, "Girona");
		idle();
		EditText edit = activity.floatingEditText;
		// The four callback numbers are left, top, width and height, in that order.
		assertEquals(List.of(20, 100, 280, 60), List.of(edit.getLeft(), edit.getTop(), edit.getWidth(), edit.getHeight()));
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertTrue(edit.isFocused());
		// The cursor sits after the six letters of the initial text.
		assertEquals(6, edit.getSelectionStart());
		edit.append("!");
		// Both the initial text and the edited text reach the engine once each as 1029 messages
		// carrying the full text.
		assertEquals(1, count("1029 compeEngine_modifyTextBoxValue Girona"));
		assertEquals(1, count("1029 compeEngine_modifyTextBoxValue Girona!"));
		callJni(activity, "JNI_ShowEditTextCallBack", false, 0, 0, 0, 0, "");
		idle();
		assertEquals(View.GONE, edit.getVisibility());
		callJni(activity, "JNI_ShowEditTextCallBack", true, 5, 6, 7, 8, "Vic");
		idle();
		// A second show reuses the same EditText and replaces its text instead of adding another
		// view.
		assertSame(edit, activity.floatingEditText);
		assertEquals("Vic", edit.getText().toString());
		assertEquals(View.VISIBLE, edit.getVisibility());
	}

	@Test
	public void sandClockShowsBusyAndHides() throws Exception {
		launch();
		callJni(activity, "JNI_SandClockCallBack", true, true);
		idle();
		assertEquals(View.VISIBLE, activity.sandClockView.getVisibility());
		assertTrue(activity.sandClockAnimation.isRunning());
		// A second flag of true tints the clock with the shared gray filter, and false clears the
		// tint.
		assertSame(activity.grayFilter, activity.sandClockView.getColorFilter());
		callJni(activity, "JNI_SandClockCallBack", true, false);
		idle();
		assertNull(activity.sandClockView.getColorFilter());
		// A first flag of false hides the clock as INVISIBLE, not GONE, and stops its animation.
		callJni(activity, "JNI_SandClockCallBack", false, false);
		idle();
		assertEquals(View.INVISIBLE, activity.sandClockView.getVisibility());
		assertFalse(activity.sandClockAnimation.isRunning());
	}

	@Test
	public void timerTickPosts275() throws Exception {
		launch();
		callJni(activity, "JNI_TimerCallBack");
		idle();
		// Each tick posts message 275 with both parameters zero.
		assertEquals(1, count("275 0 0"));
	}

	/** Launches with a data folder that is not a folder: the engine's loop fails at once. */
	AlertDialog launchWithBrokenDataFolder() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// With a file in place of the directory, the data path fails isDirectory, so the engine's
		// run returns -1 without looping.
		assertTrue(files.delete() && files.createNewFile());
		launch();
		// Waits up to 2 s for the engine thread to end before draining the looper, so the error
		// dialog has been posted.
		activity.navThread.join(2000);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void errorDialogCancelStopsReleasesAndFinishes() throws Exception {
		AlertDialog dialog = launchWithBrokenDataFolder();
		assertTrue(dialog.isShowing());
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// The battery receiver is still registered while the dialog shows, and the cancel must
		// remove it.
		assertTrue(application.hasReceiverForIntent(battery));
		dialog.cancel();
		idle();
		// The stop flag is private, so it is read by reflection.
		assertEquals(true, ReflectionHelpers.getStaticField(NavEngine.class, "stopRequested"));
		assertNull(activity.bluetoothLink);
		activity.audioPlayer.worker.join(2000);
		assertFalse(activity.audioPlayer.worker.isAlive());
		assertFalse(application.hasReceiverForIntent(battery));
		// The shadow application logs stopped services, and the next one must be TwoNavService.
		assertEquals(TwoNavService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void errorDialogCancelFinishesOnlyInRunMode1WithExitAfterRun() throws Exception {
		AlertDialog dialog = launchWithBrokenDataFolder();
		// With exitAfterRun false, the cancel must not finish the activity.
		activity.exitAfterRun = false;
		dialog.cancel();
		idle();
		assertFalse(activity.isFinishing());
		// Run mode 2 with exitAfterRun true also keeps the activity, so finishing needs both run
		// mode 1 and exitAfterRun.
		activity.runMode = 2;
		activity.exitAfterRun = true;
		activity.showErrorDialog();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void showViewPutsTheGlViewBackOnScreen() throws Exception {
		launch();
		callJni(activity, "JNI_ShowViewCallBack");
		idle();
		// When the layout is already shown, the call leaves it attached.
		assertTrue(activity.sandClockView.getParent() != null);
		// Replacing the content detaches glView, which is the case the callback must repair.
		activity.setContentView(new View(activity));
		assertNull(TwoNav.glView.getParent());
		callJni(activity, "JNI_ShowViewCallBack");
		idle();
		// glView returns as a direct child of the content frame and takes focus.
		assertSame(activity.findViewById(android.R.id.content), TwoNav.glView.getParent());
		assertTrue(TwoNav.glView.isFocused());
	}
}
