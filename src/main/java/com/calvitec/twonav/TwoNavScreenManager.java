/*
 * Screen controls for native calls on TwoNav: system brightness and its auto mode, fixing or
 * freeing orientation, and passing a screen time-out mode to a UI-thread task. Most operations act
 * only when nav.isVeloBuild is set and otherwise return a default without touching settings.
 * Brightness is exchanged as a percentage from 0 to 100 and stored by the system as 0 to 255.
 */
package com.calvitec.twonav;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

public class TwoNavScreenManager
{
    TwoNav nav;
    ContentResolver resolver;
    /**
     * The last raw value from 0 to 255 that the brightness methods read or wrote.
     */
    private int brightness;
    int lastRotation = Surface.ROTATION_0;
    
	
	public TwoNavScreenManager( TwoNav nav )
	{
		this.nav = nav;
		resolver = TwoNav.contentResolver;
	}
	

	///////////////////// OPERACIONES DE BRIGHTNESS ////////////////////////////
	
	private int JNI_GetAutoBrightness () 
	{
		// Returns -1 when nav.isVeloBuild is false. Otherwise it returns the system mode (0
		// manual, 1 automatic), or 0 when the setting is missing.
		int result = -1;
		
		if (nav.isVeloBuild == false)
		{
			result = -1;
		}
		else
		{				
			try 
			{
				result = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
			} 
			catch (Settings.SettingNotFoundException e) {
				Log.e("Error", "Cannot access system AutoBrightness");
				e.printStackTrace();
				result = 0;
			}
		}
		
		return result;
	}
	
	// Method that gets and returns the Android system brightness configuration value. 
	private int JNI_GetBrightness () 
	{
		// Stays -1 when the setting cannot be read; this method does not check isVeloBuild.
		int result = -1;
		
		try 
		{
			brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
			// Converts the value to a rounded percentage: 128 / 2.55 = 50.2, and adding 0.5 then
			// truncating gives 50, while 255 gives 100.
			result = (int) ((brightness)/2.55 + 0.5);		
		} 
		catch (Settings.SettingNotFoundException e) {
			Log.e("Error", "Cannot access system brightness");
			e.printStackTrace();
		}

		return result;
	}
	
	// Method that sets the Android system brightness to a new value.	
	private boolean JNI_SetBrightness(int newBrightness) 
	{
		// true is returned in every case, including when isVeloBuild is false and nothing is
		// written.
		boolean result = true;
		
		if (nav.isVeloBuild)
		{	
			// Converts a percentage by truncation, so 50 gives 127. Out-of-range input is clamped,
			// so 120 gives 306 and then 255, and -5 gives -12 and then 0.
			brightness = (int)(newBrightness*2.55);

			if (brightness<0)
				brightness = 0;
			else
				if (brightness>255) brightness = 255;

			
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
			Log.e("TwoNavaScreenManager", "JNI_SetBrightness");
		}
		
		return result; 
	}
	
		
	/////////////////// OPERACIONES DE ROTATION AUTO SCREEN ///////////////////
	
    // Method that locks the screen rotation or let it auto rotate with sensor. 
	public boolean JNI_AutoRotate_Screen(boolean autorotate) 
	{
		boolean result = false;
		
		if (nav.isVeloBuild == false)
		{
			result = false;
		}
		else
		{	
			// SENSOR follows the device's physical orientation, while LOCKED keeps whatever
			// orientation is current.
			if (autorotate == true)
				nav.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); //Aautomatic rotate: Se puede usar recto o con rotation 180
			else
				nav.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				
			result =  true;
		}
		
		return result;
	}	
    
	// Method that sets screen rotation 
	public boolean JNI_ScreenRotation(int rotation) 
	{
		boolean result = false;
		
		if (nav.isVeloBuild)
		{
			// Maps 0 to portrait, 1 to reverse landscape, 2 to reverse portrait and 4 to
			// landscape. Surface.ROTATION_270 (3) matches no case and changes nothing, yet true is
			// still returned.
			switch (rotation)
			{
				case Surface.ROTATION_0:
					nav.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Surface.ROTATION_90:
					nav.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					nav.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case 4: 
					nav.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
			
			result =  true;
		}
		
		return result;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	

	// Method that sets the new Auto Brightness mode
	public void JNI_SetAutoBrightness (int newMode)
	{
		if (nav.isVeloBuild)
		{
			// Only manual and automatic are acted on; any other value leaves the mode unchanged.
			switch (newMode)
			{
			case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				break;
			case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				break;
			}
		}
	}
	
	
	// Stores the requested screen time-out mode and applies it on the UI thread
	public void JNI_SetScreenTimeToOffCallBack(int mode)
	{
		if(TwoNav.appConfig.loggingEnabled)
		{
			Log.v("twonav", "_________________JNI_SetKeepScreenOnCallBack() {} " + mode );
		}
		
		// ScreenTimeoutTask receives only this manager, so the mode is handed over through the
		// static TwoNav.appConfig.mode field. A second call before the task runs overwrites it.
		TwoNav.appConfig.mode = mode;
		nav.runOnUiThread(new ScreenTimeoutTask(this));
	}
	

}
