/*
 * An activity that inspects the intent it was started with. For ACTION_SEND, ACTION_SEND_MULTIPLE
 * and ACTION_VIEW intents with a text/plain type, it reads their text or stream extra.
 */
package com.calvitec.twonav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FilesReceiver extends Activity 
{
		
	// Constructor.
    public FilesReceiver ()
    {
    	// Builds a SensorSettings only to read its loggingEnabled flag.
    	if(new SensorSettings().loggingEnabled)
    	{
    		Log.i("twonav", "FilesReceiver CONSTRUCT");
    	}
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
           
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
	    
	    
	    // Each branch needs a non-null type. Any other action, or a type other than text/plain,
	    // reads nothing.
	    if (Intent.ACTION_SEND.equals(action) && type != null) 
	    {
	        if ("text/plain".equals(type)) 
	        {
	            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	        } 
	    }
	    else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) 
	    {
	        if ("text/plain".equals(type)) 
	        {
	            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	        } 
	    }
	    else if (Intent.ACTION_VIEW.equals(action) && type != null)
	    {
	        if ("text/plain".equals(type)) 
	        {
	            intent.getParcelableExtra(Intent.EXTRA_STREAM);
	        }
	    }
    }  
    
 }
