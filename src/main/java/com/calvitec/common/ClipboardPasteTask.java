/*
 * Runs on the UI thread for JNI_SetTextBuf and copies the clipboard's text into owner.clipText.
 * Below API 11 it uses the old text clipboard service, and from API 11 it uses ClipData. clipText
 * keeps its empty value when there is nothing readable.
 */
package com.calvitec.common;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.util.Log;

final class ClipboardPasteTask implements Runnable {
	final AndroidUtilitiesBase owner;
    ClipboardPasteTask(AndroidUtilitiesBase owner){
		this.owner = owner;
	}
	@Override
	public final void run()
	{

    	Log.d("twonav", "DEG paste to clipboard ENTER");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		    android.text.ClipboardManager oldClipboard = (android.text.ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE); //Mantener para API 8 y 9
		    CharSequence oldText = oldClipboard.getText();
		    if (oldText != null)
		    	owner.clipText = oldText.toString();
		} else{
    		ClipData.Item clipItem;
    		
			try
			{ 
		    	Log.d("twonav", "DEG paste to clipboard 1");
		    	owner.clipboardManager = (android.content.ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE); //NUEVO PARA API 11+
			}
			catch (Exception e) 
			{
	    		Log.e("twonav+PocketBee", "DEG Clipboard Exception!!!!!!!!!!"+e);
			}
			
			// clipboardManager is an owner field, so a manager left by an earlier copy is reused
			// if the lookup above threw.
			if (owner.clipboardManager != null)
			{
		    	Log.d("twonav", "DEG paste to clipboard 2");

				ClipData clipData = owner.clipboardManager.getPrimaryClip(); //NUEVO PARA API 11+
				
				if (owner.clipboardManager.hasPrimaryClip())	//NUEVO PARA API 11+
				{
					// Only the first item is read, and any further items of a multi-item clip are
					// ignored.
					clipItem  = clipData.getItemAt(0);
					
			    	Log.d("twonav", "DEG paste to clipboard 3");
			    	
					// Clips without text (e.g. only a URI) leave the buffer empty
					CharSequence itemText = clipItem.getText();
					if (itemText != null)
						owner.clipText = itemText.toString();
				}
			}
		}
		
		// Wakes the thread waiting in JNI_SetTextBuf, which then returns clipText.
		owner.pasteSemaphore.release();
	}
}
