/*
 * The app's activity. It sits between Android and the native navigation engine: onCreate builds
 * the view in use (the GL view when appConfig.autoStart is set, else the software view) and the
 * device helpers the engine calls, registers the battery and storage receivers, starts the licence
 * check, the foreground service and the engine's loop on NavThread. The engine reaches the Java
 * side through the JNI_ methods, which start each UI-thread task, and through the helper objects.
 * The PDAUIEngine* and Update* methods are the calls into the engine.
 */
package com.calvitec.twonav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.vending.licensing.LicenseChecker;
import com.calvitec.common.AndroidInternetInterface;
import com.calvitec.common.AndroidUtilitiesBase;
import com.calvitec.twonav.engine.NavEngine;
import com.calvitec.twonavvelo.R;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.concurrent.Semaphore;

public class TwoNav extends Activity
{
	/**
	 * Static, so it outlives a single activity instance. Its autoStart flag picks the view in
	 * onCreate and again in JNI_RedrawCallBack, and the same object is handed to the views and
	 * helpers.
	 */
	static SensorSettings appConfig = new SensorSettings();
	/**
	 * A given onCreate sets only one of glView and softwareView, chosen by appConfig.autoStart.
	 * The redraw path reads the same flag, so it always uses the one that exists.
	 */
	static GLRenderView glView;
	static EngineSurfaceView softwareView;
	static ContentResolver contentResolver;
	static boolean pushEnabled = true;
	static TwoNavFacebook facebookActivity;

	/**
	 * True only for an exact package-name match, unlike isFullVersion, which also accepts any name
	 * containing "full".
	 */
	boolean isVeloBuild;
	int sdkVersion;
	boolean keyboardShown = false;
	int runMode = 1;
	boolean exitAfterRun = true;
	/**
	 * Both stay -1 until BatteryReceiver reports. A battery broadcast with no status or level
	 * extras sets them back to -1.
	 */
	int batteryStatus = -1;
	int batteryLevel = -1;
	/**
	 * Set in onCreate just before the licence check starts; unregisterBillingReceivers clears it.
	 */
	boolean billingCheckPending;
	boolean licenseCheckPending;

	// Floating edit box, placed by ShowEditTextTask
	boolean floatingEditVisible;
	/**
	 * Built once, on first use, by initializeFloatingEdit and kept for the activity's life.
	 */
	EditText floatingEditText;
	String floatingEditInitialText = "";
	FrameLayout.LayoutParams editLayoutParams;
	/**
	 * JNI_ShowEditTextCallBack writes these on its calling thread, and ShowEditTextTask reads them
	 * later on the UI thread.
	 */
	int floatingEditX, floatingEditY, floatingEditWidth, floatingEditHeight;

	// Sand clock, shown and hidden by SandClockTask
	boolean sandClockShown;
	/**
	 * JNI_SandClockCallBack writes these just before posting a SandClockTask, which reads them on
	 * the UI thread.
	 */
	boolean sandClockBusy;
	boolean sandClockCancelable;
	ImageView sandClockView;
	AnimationDrawable sandClockAnimation;
	/**
	 * A zero-saturation colour matrix filter, so a cancelable wait draws the hourglass in grey.
	 */
	ColorFilter grayFilter;

	// Facebook share
	WebDialog webDialog;
	/**
	 * Read from the active session in runOnUiThreadAndWait, just before the feed dialog task is
	 * posted.
	 */
	Session facebookSession;
	/**
	 * JNI_FacebookShareCallBack fills this with the five share strings before it opens the
	 * session.
	 */
	Bundle shareParams;
	/** Released by FeedDismissListener when the feed dialog closes. */
	Semaphore semaphore = new Semaphore(0);
	/**
	 * Receives every activity result whose request code is not 100, 200 or 300.
	 */
	UiLifecycleHelper uiHelper;

	// Helpers the engine calls
	TwoNavScreenManager screenManager;
	TwoNavSensorManager sensorManager;
	MagneticSensorListener magneticListener;
	GpsTracker gpsReader;
	BluetoothLink bluetoothLink;
	BleSensorManager bleSensorManager;
	AudioPlayer audioPlayer;
	WifiScanner wifiScanner;
	/**
	 * Set by the first Wi-Fi scan request. It keeps stateReceiver from being registered twice and
	 * tells unregisterReceivers whether to unregister it.
	 */
	boolean wifiReceiversRegistered;
	AndroidInternetInterface internetInterface;
	AndroidUtilitiesBase utilities;
	/**
	 * Also marks that the receivers are registered: unregisterReceivers nulls it, so a second
	 * teardown returns early.
	 */
	BatteryReceiver batteryReceiver;
	StorageReceiver storageReceiver;
	NavThread navThread;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		contentResolver = getContentResolver();
		isVeloBuild = getPackageName().equals("com.calvitec.twonavvelo");
		sdkVersion = Build.VERSION.SDK_INT;

		// ShowViewTask is run directly rather than posted, because onCreate is already on the UI
		// thread.
		if (appConfig.autoStart) {
			glView = new GLRenderView(this, this);
			new ShowViewTask(this).run();
		} else {
			softwareView = new EngineSurfaceView(this, this, appConfig);
			setContentView(softwareView);
		}
		// The hourglass is added over the content view, centred and hidden. SandClockTask later
		// shows it, hides it and drives its animation.
		sandClockView = new ImageView(this);
		sandClockView.setImageResource(R.drawable.sand_clock);
		// The cast needs the sand_clock drawable to be a frame animation; any other drawable type
		// throws ClassCastException here.
		sandClockAnimation = (AnimationDrawable) sandClockView.getDrawable();
		sandClockView.setVisibility(View.INVISIBLE);
		addContentView(sandClockView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		ColorMatrix grey = new ColorMatrix();
		grey.setSaturation(0);
		grayFilter = new ColorMatrixColorFilter(grey);
		// Set only after the view, animation and filter exist, because SandClockTask uses all
		// three and does nothing while this is false.
		sandClockShown = true;

		// Every helper the engine calls is built before navThread starts the engine loop at the
		// end of onCreate.
		screenManager = new TwoNavScreenManager(this);
		sensorManager = new TwoNavSensorManager(this);
		magneticListener = new MagneticSensorListener(this, appConfig);
		gpsReader = new GpsTracker(this, appConfig);
		bluetoothLink = new BluetoothLink(this);
		bleSensorManager = new BleSensorManager(this);
		audioPlayer = new AudioPlayer(getAssets(), (AudioManager) getSystemService(Context.AUDIO_SERVICE), appConfig);
		wifiScanner = new WifiScanner(this);
		internetInterface = new AndroidInternetInterface(this, new NavMonitorCallback(this), appConfig);
		utilities = new AndroidUtilitiesBase(this);
		uiHelper = new UiLifecycleHelper(this, null);

		batteryReceiver = new BatteryReceiver(this);
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		storageReceiver = new StorageReceiver(this);
		IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: URI, and an intent with data matches only a filter that
		// names its scheme. Without this line the storage receiver would hear none of them.
		storageFilter.addDataScheme("file");
		registerReceiver(storageReceiver, storageFilter);

		// A full build's purchase stays to be confirmed until the licence check answers.
		billingCheckPending = isFullVersion();
		licenseCheckPending = true;
		// The check answers asynchronously through MyLicenseCheckerCallback, which is given this
		// activity; onCreate goes on without waiting.
		new LicenseChecker(this).checkAccess(new MyLicenseCheckerCallback(this, this));

		// Stopped again in unregisterReceivers during teardown.
		startService(new Intent(this, TwoNavService.class));

		// The engine is initialised before the first message below is posted to it and before its
		// loop starts.
		NavEngine.init();
		// Tells the engine the storage state at start. StorageReceiver sends it again on each
		// media broadcast.
		updateExternalStorageState();
		// Started last, once all helpers and receivers are in place. The thread runs runTwoNavApp,
		// which blocks for the loop's whole lifetime.
		navThread = new NavThread(this);
		navThread.start();
	}

	@Override
	protected void onDestroy()
	{
		// The order matters: the engine stops first, then the devices it drives are released, then
		// the receivers and service go. The last two steps return at once if they have already
		// run.
		stopEngine();
		releaseDevices();
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100: // camera capture
			// The engine gets the captured file's path on success and an empty string otherwise.
			PDAUIEnginePostMessageString(1029, "ImageCaptured", resultCode == RESULT_OK ? utilities.getCapturedPath() : "");
			break;
		case 200: // gallery pick
			PDAUIEnginePostMessageString(1029, "ImageChosen",
					resultCode == RESULT_OK && data != null && data.getData() != null ? data.getData().toString() : "");
			break;
		case 300: // Bluetooth enable
			// The enableDone permit is released whether or not the user agreed, so a thread
			// blocked acquiring it wakes either way. On refusal, cancelEnable runs first.
			if (resultCode != RESULT_OK) {
				bluetoothLink.cancelEnable();
			}
			bluetoothLink.enableDone.release();
			break;
		default: // a native share dialog
			// Any other request code goes to the Facebook lifecycle helper.
			uiHelper.onActivityResult(requestCode, resultCode, data, new NativeDialogCallback(this));
			break;
		}
	}

	boolean isFullVersion()
	{
		// Example: a name containing "full" returns true, as does the one exact name checked here;
		// any other package name returns false.
		return getPackageName().contains("full") || getPackageName().equals("com.calvitec.twonavvelo");
	}

	/** The billing check ends with the licence answer. */
	void unregisterBillingReceivers()
	{
		billingCheckPending = false;
	}

	/** Runs the engine's main loop on NavThread; a loop that fails shows the error dialog. */
	void runTwoNavApp()
	{
		// A nonzero result from the loop means failure. The dialog task is posted because this
		// runs on NavThread, not on the UI thread.
		if (PDAUIEngineRun(getFilesDir().getPath()) != 0) {
			runOnUiThread(new ErrorDialogTask(this));
		}
	}

	void showErrorDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage("The navigation engine could not start.")
				.setCancelable(true).create();
		// setCancelable(true) lets the back key dismiss the dialog, which fires this listener.
		dialog.setOnCancelListener(new CancelListener(this));
		dialog.show();
	}

	// Teardown steps, run by onDestroy and by the error dialog's CancelListener

	void stopEngine()
	{
		PDAUIEngineStop();
	}

	void releaseDevices()
	{
		// bluetoothLink marks that the devices are still held. It is nulled at the end, so a
		// second call returns here.
		if (bluetoothLink == null) {
			return;
		}
		// GPS tracking is switched off through the location service before the links are closed.
		gpsReader.setTracking(false, (LocationManager) getSystemService(Context.LOCATION_SERVICE));
		bluetoothLink.close();
		// Both BLE sensor slots are disconnected by their SensorProfile ordinal, which is the
		// sensor index BleSensorManager takes.
		bleSensorManager.disconnect(SensorProfile.HEART_RATE.ordinal());
		bleSensorManager.disconnect(SensorProfile.CADENCE_AND_CYCLING_SPEED.ordinal());
		sensorManager.finalize();
		magneticListener.finalize();
		audioPlayer.finalize();
		bluetoothLink = null;
	}

	void unregisterReceivers()
	{
		if (batteryReceiver == null) {
			return;
		}
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(storageReceiver);
		// stateReceiver is registered only after a Wi-Fi scan has been requested, and
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		if (wifiReceiversRegistered) {
			unregisterReceiver(wifiScanner.stateReceiver);
		}
		stopService(new Intent(this, TwoNavService.class));
		batteryReceiver = null;
	}

	/** Reads the external storage state again and tells the engine. */
	void updateExternalStorageState()
	{
		// The value is the Environment state string, such as "mounted", sent with the key
		// ExternalStorageState.
		PDAUIEnginePostMessageString(1029, "ExternalStorageState", Environment.getExternalStorageState());
	}

	void initializeFloatingEdit()
	{
		// Later calls find the edit box already built and return without adding a second one.
		if (floatingEditText == null) {
			floatingEditText = new EditText(this);
			floatingEditText.setSingleLine(true);
			floatingEditText.addTextChangedListener(new TextChangeWatcher(this));
			editLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			addContentView(floatingEditText, editLayoutParams);
		}
	}

	/** Shows the feed dialog on the UI thread and waits until it is dismissed. */
	void runOnUiThreadAndWait()
	{
		// The session is read before posting so that FeedDialogTask finds it.
		facebookSession = Session.getActiveSession();
		runOnUiThread(new FeedDialogTask(this));
		// The semaphore starts with no permits, so this blocks until FeedDismissListener releases
		// one. Call it only off the UI thread: otherwise the dismissal could never be handled
		// while that thread waits.
		semaphore.acquireUninterruptibly();
	}

	static void sendPushRegistration(String registrationId)
	{
		// Static and posted to the main looper, so it can be called from any thread without an
		// activity instance.
		new Handler(Looper.getMainLooper()).post(new PushRegisteredTask(registrationId));
	}

	static void sendPushUnregistration(String registrationId)
	{
		new Handler(Looper.getMainLooper()).post(new PushUnregisteredTask(registrationId));
	}

	// Called by the engine, as native code does

	private void JNI_ShowVirtualKeyboardCallBack()
	{
		// The callbacks that change views don't touch them here. They post a task with
		// runOnUiThread, which runs it at once only when the caller is already on the UI thread.
		runOnUiThread(new ShowKeyboardTask(this));
	}

	private void JNI_HideVirtualKeyboardCallBack()
	{
		runOnUiThread(new HideKeyboardTask(this));
	}

	private void JNI_ShowEditTextCallBack(boolean visible, int x, int y, int width, int height, String text)
	{
		// Every value is stored before posting, because ShowEditTextTask reads them from the
		// activity rather than taking arguments.
		floatingEditVisible = visible;
		floatingEditX = x;
		floatingEditY = y;
		floatingEditWidth = width;
		floatingEditHeight = height;
		floatingEditInitialText = text;
		runOnUiThread(new ShowEditTextTask(this));
	}

	private void JNI_SandClockCallBack(boolean busy, boolean cancelable)
	{
		sandClockBusy = busy;
		sandClockCancelable = cancelable;
		runOnUiThread(new SandClockTask(this));
	}

	private void JNI_TimerCallBack()
	{
		runOnUiThread(new PostMessageTask(this));
	}

	private void JNI_ShowViewCallBack()
	{
		runOnUiThread(new ShowViewTask(this));
	}

	private void JNI_RedrawCallBack()
	{
		// On the GL path a frame is drawn only when createSurfaceIfChanged returns true; the
		// software view draws on every call.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (appConfig.autoStart) {
					if (glView.createSurfaceIfChanged()) {
						glView.drawFrame();
					}
				} else {
					softwareView.drawFrame();
				}
			}
		});
	}

	private void JNI_GPSConnectionCallBack(boolean on)
	{
		runOnUiThread(new LocationTask(this, on));
	}

	private boolean JNI_PlayMediaCallBack(String path, int volume)
	{
		// Runs on the caller's thread and returns enqueue's answer; the sound itself plays later
		// on AudioPlayer's worker.
		return audioPlayer.enqueue(path, volume);
	}

	private void JNI_WifiScanCallBack()
	{
		// scanReceiver is registered on every call, stateReceiver only on the first. startScan
		// comes last, so the results broadcast finds a receiver.
		registerReceiver(wifiScanner.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		if (!wifiReceiversRegistered) registerReceiver(wifiScanner.stateReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		wifiReceiversRegistered = true;
		wifiScanner.wifiManager.startScan();
	}

	private void JNI_FacebookLoginCallBack()
	{
		startActivity(new Intent(this, TwoNavFacebook.class));
	}

	private void JNI_FacebookShareCallBack(String name, String caption, String description, String link, String picture)
	{
		// The session opens with the login UI allowed, so a login screen may come first. The
		// strings are kept in the activity for SessionStatusCallback, which is given only this
		// activity.
		shareParams = new Bundle();
		shareParams.putString("name", name);
		shareParams.putString("caption", caption);
		shareParams.putString("description", description);
		shareParams.putString("link", link);
		shareParams.putString("picture", picture);
		Session.openActiveSession(this, true, new SessionStatusCallback(this));
	}

	// Calls into the engine

	int PDAUIEngineRun(String dataPath)
	{
		// Blocks for the engine loop's whole lifetime and returns its exit code; runTwoNavApp
		// treats any nonzero code as failure.
		return NavEngine.run(this, dataPath);
	}

	void PDAUIEngineStop()
	{
		NavEngine.stop();
	}

	boolean PDAUIEnginePostMessage(int message, int wParam, int lParam)
	{
		return NavEngine.postMessage(message, wParam, lParam);
	}

	boolean PDAUIEnginePostMessageString(int message, String key, String value)
	{
		return NavEngine.postMessageString(message, key, value);
	}

	void PDAUIEnginePaint(int width, int height, int[] pixels)
	{
		NavEngine.paint(width, height, pixels);
	}

	/**
	 * Static, like SendFacebookData, so callers without the activity can reach the engine.
	 */
	static boolean PDAUIEngineRunCommand(int command, String argument)
	{
		return NavEngine.runCommand(command, argument);
	}

	boolean UpdateMonitor(int total, int size, String text, String name, int monitorId)
	{
		return NavEngine.updateMonitor(total, size, text, name, monitorId);
	}

	void UpdateMagneticBearing(float bearing)
	{
		NavEngine.updateMagneticBearing(bearing);
	}

	void UpdateLocation(double time, double latitude, double longitude, float speed, double altitude, float bearing,
			float accuracy)
	{
		NavEngine.updateLocation(time, latitude, longitude, speed, altitude, bearing, accuracy);
	}

	void ExternalGPSNMEASequence(String sentence)
	{
		NavEngine.externalNmea(sentence);
	}

	static void SendFacebookData(String name, String link, String userName, String email, String id, String firstName,
			String lastName)
	{
		NavEngine.facebookData(name, link, userName, email, id, firstName, lastName);
	}
}
