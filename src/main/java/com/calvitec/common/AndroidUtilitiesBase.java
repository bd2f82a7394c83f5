/*
 * Groups device helpers for native calls: camera capture, gallery pick, contacts, locale and
 * country queries, and clipboard copy and paste. Clipboard work is handed to the UI thread through
 * ClipboardCopyTask or ClipboardPasteTask, which use the shared clip fields and release a
 * semaphore the calling thread is blocked on. Camera and gallery results come back later through
 * the activity's onActivityResult with request codes 100 and 200. getCapturedPath then reports
 * where a capture was written.
 */
package com.calvitec.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class AndroidUtilitiesBase {

	// Copy and paste
	public ClipboardManager clipboardManager = null;
	public ClipData  clipData;
	/**
	 * Passes text between the calling thread and the clipboard tasks: it is the input for a copy
	 * and the output for a paste.
	 */
	public String clipText;
	/**
	 * Each semaphore is created anew per call with zero permits, so acquire blocks until the
	 * matching task releases it.
	 */
	Semaphore pasteSemaphore;
	Semaphore copySemaphore;
	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	Activity activity;
	
	/** Attribute to keep the latest camera image captured */
	private String capturedPath = "";

	public AndroidUtilitiesBase(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Captures an image using the camera.
	 * @param path Full path (including file name) of the location where the
	 * captured image will be stored.
	 * 	If the location is in data/data/  that will be considered internal and the
	 * 	image will be created in the external cache; getCapturedPath() gives the final
	 * 	path of the image in the cache.
	 */
	public void JNI_CaptureImage(String path)
	{

		File photo = new File(path);
		// create a temporal file in the external cache if the destination is internal
		if (path.startsWith("/data/data/"))
		{
			File dir = activity.getExternalCacheDir();
			
			// If createTempFile throws, photo still points at the original internal path, and that
			// path is what capturedPath records.
			try {
				photo.delete(); // Delete content to create a blank
			    photo = (File.createTempFile("cameraPhoto", ".jpg", dir));
			} 
			catch (IOException e) {
				e.printStackTrace();
			}

			capturedPath = photo.getAbsolutePath();
		}
		else
		{
			capturedPath = path;
		}
	   // EXTRA_OUTPUT tells the camera app to write the image to this file URI.
	   Uri imageUri = Uri.fromFile(photo);
	      
	   Intent imageCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	       
	   imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	   Log.d("twonav", "PGJ ***** open capture IMAGE: " + path);
	   // Returns at once without waiting for the photo.
	   activity.startActivityForResult(imageCaptureIntent, 100/*ACTION_CAPTURE_IMAGE*/);
	   Log.d("twonav", "PGJ ***** opened capture IMAGE: " + path);
	}
	
	/**
	 * Choose an image from the system gallery.
	 */
	public void JNI_ChooseImage()
	{
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		activity.startActivityForResult(photoPickerIntent, 200/*ACTION_CHOOSE_IMAGE*/);
	}

	public int JNI_GetAPILevel()
	{
		return Build.VERSION.SDK_INT;
	}
	

	public String JNI_GetContactsPhone(){

		// Each phone row adds name|number; with separators stripped. For example, "Home" with "+34
		// 600-11-22" gives "Home|+346001122;". A contact with two numbers appears twice, and no
		// rows gives an empty string.
		String resultado = "";
		String numero, nombre;
		
		Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

		while (cursor.moveToNext()) 
		{
			nombre = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			numero = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			
			numero = PhoneNumberUtils.stripSeparators(numero);
			resultado += nombre+"|"+numero+";";
		}
		cursor.close();

		return resultado;
	}

	public String JNI_GetCountryCode()
	{
		// Query first getSimCountryIso()
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = tm.getSimCountryIso();
		
		// If SIM country code is not available, query the network country iso
		if (countryCode == null || countryCode.length() == 0)
		{
		  countryCode = tm.getNetworkCountryIso();
		}
		
		return countryCode;
	}
	
	public int JNI_GetDecimalSymbol()
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Returned as the character's code, for example 46 for '.' or 44 for ',', depending on the
		// default locale.
		return symbols.getDecimalSeparator();
	}
	
	public String JNI_GetLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}	
	
	/**
	 * Copies textin to the system clipboard. The text is parked in clipText, the copy runs on the
	 * UI thread, and this thread waits until ClipboardCopyTask releases copySemaphore, whether or
	 * not the copy succeeded.
	 */
	public void JNI_GetTextBuf(String textin){
		
			clipText = textin;
			copySemaphore = new Semaphore(0);
			activity.runOnUiThread(new ClipboardCopyTask(this));
			try {
				copySemaphore.acquire();
			} catch (InterruptedException e1) {
				// If interrupted, the wait ends early and the copy may not have run yet.
				e1.printStackTrace();
			}			
	}

	public String JNI_SetTextBuf(){

		// Reset first, so an empty string comes back when the clipboard holds no text.
		clipText = "";
		
		pasteSemaphore = new Semaphore(0);
		activity.runOnUiThread(new ClipboardPasteTask(this));
		try {
			pasteSemaphore.acquire();
		} catch (InterruptedException e) {
			// If interrupted, clipText may still be empty when returned.
			e.printStackTrace();
		}
		
		return clipText ;
	}	
	
	
	public final String getCapturedPath() 
	{
		// Empty until JNI_CaptureImage runs, and it keeps that path even if the capture is
		// cancelled.
		return capturedPath;
	}
	
}
