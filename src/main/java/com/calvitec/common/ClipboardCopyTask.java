/*
 * Runs on the UI thread for JNI_GetTextBuf and places owner.clipText on the clipboard as a
 * plain-text clip labelled "text".
 */
package com.calvitec.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

final class ClipboardCopyTask implements Runnable {
	final AndroidUtilitiesBase owner;
	ClipboardCopyTask(AndroidUtilitiesBase owner){
		this.owner = owner;
	}
	@Override
	public final void run()
	{
    	Log.d("twonav", "DEG copy to clipboard ENTER");
		try
		{
	    	Log.d("twonav", "DEG copy to clipboard 1");
	        owner.clipboardManager = (ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE); //ok para API 11+
			owner.clipData = ClipData.newPlainText("text", owner.clipText);
	        owner.clipboardManager.setPrimaryClip(owner.clipData);	//ok para API 11+
		}
		catch (Exception e) 
		{
	    	Log.d("twonav", "DEG copy to clipboard ERROR:"+e);
		}
    	Log.d("twonav", "DEG copy to clipboard 2");
		// Released after the try block, so the caller wakes even when the copy threw.
		owner.copySemaphore.release();
	}
}
