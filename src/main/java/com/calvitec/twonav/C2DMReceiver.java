/*
 * Handles C2DM push events. Registration and unregistration are forwarded to TwoNav, and errors
 * only trigger a UI-update broadcast. Each message becomes a status bar notification that reopens
 * TwoNav with the message and payload as extras, followed by a short sound from the app's assets.
 * Every handler wraps its work in a catch of Exception that only logs, and only when
 * logConfig.loggingEnabled is set, so exceptions do not reach the base receiver.
 */
package com.calvitec.twonav;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.calvitec.twonavvelo.R;
import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver
{
	/**
	 * Only its loggingEnabled flag is read here.
	 */
	private SensorSettings logConfig = new SensorSettings();
    /**
     * Counts messages for the life of this receiver object and is shown as the notification's
     * number. It starts again from zero whenever a new instance is created.
     */
    private int notificationCount;
	
	// Constructor.
    public C2DMReceiver ()
    {
    	super("push-sender@mail.example");
    	
		try
		{
	    	notificationCount = 0;
	
	    	if(logConfig.loggingEnabled)
	    	{
	    		Log.i("twonav", "Push C2DMReceiver CONSTRUCT");
	    	}
		}
		catch(Exception e)
		{
			if(logConfig.loggingEnabled)
			{
	    		Log.i("twonav", "_________________C2DMReceiver. ERROR grave en CONSTRUCT  [" + e.getMessage() + "]");
			}
		}
    }
    
    // Called when the device has been unregistered
    @Override
    public final void a(Context context)
    {
		try
		{
	    	if(logConfig.loggingEnabled)
	    	{
	    		Log.i("twonav", "Push C2DMReceiver.OnUnregistered");
	    	}
	    	
			TwoNav.sendPushUnregistration(com.google.android.c2dm.a_2.a(context));
		}
		catch(Exception e)
		{
			if(logConfig.loggingEnabled)
			{
	    		Log.i("twonav", "_________________C2DMReceiver. ERROR grave en onUnregistered  [" + e.getMessage() + "]");
			}
		}
    }

    // Called when a registration error is reported
    @Override
    public final void a(Context context, String errorId)
    {
		try
		{
	    	if(logConfig.loggingEnabled)
	    	{
	    		Log.i("twonav", "Push C2DMReceiver.OnError errorId: " + errorId);
	    	}
	    	
	    	// errorId is logged but not passed on with the broadcast.
	    	context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
		}
		catch(Exception e)
		{
			if(logConfig.loggingEnabled)
			{
	    		Log.i("twonav", "_________________C2DMReceiver. ERROR grave en onError  [" + e.getMessage() + "]");
			}
		}
    }
    

    // Called when a push message arrives
    @Override
    public final void a(Intent intent) 
    {
		try
		{
	    	if(logConfig.loggingEnabled)
	    	{
	    		Log.i("twonav", "Push C2DMReceiver.onMessage");
	    	}
	    	
	    	Bundle extras = intent.getExtras();

            if (extras != null)
            {
    	    	// The extras are cast to String, so a non-string value throws ClassCastException.
    	    	// The outer catch logs it and no notification is shown. A missing extra just gives
    	    	// null.
    	    	String message = (String) extras.get("message");
    	    	String payload = (String) extras.get("payload");
    	    	String sonido  = (String) extras.get("sound");
    	    	
    	    	if(logConfig.loggingEnabled)
    	    	{
    	    		Log.i("twonav", "Push C2DMReceiver.onMessage message " + message);
    	    	}
    	    	
    	    	if(logConfig.loggingEnabled)
    	    	{
    	    		Log.i("twonav", "Push C2DMReceiver.onMessage payload " + payload);
    	    	}

    	    	if(logConfig.loggingEnabled)
    	    	{
    	    		Log.i("twonav", "Push C2DMReceiver.onMessage sonido  " + sonido);
    	    	}
    	    	
    	    	// Application name used as notification title
                CharSequence mensajeInternoBar = getText(R.string.app_name_trial);

                //Build the notification for the notification bar
                Notification nota = new Notification(R.drawable.icon_push, mensajeInternoBar, System.currentTimeMillis());
                
                //vibrate
                nota.defaults |= Notification.DEFAULT_VIBRATE;

                //auto cancel
                nota.flags |= Notification.FLAG_AUTO_CANCEL;

                //Adding the number to the notification
                notificationCount++;
                // For example, the third message since this receiver was created shows 3.
                nota.number = notificationCount;
                
            	// Set up the Intent to launch when the notification is clicked
            	Intent launchIntent = new Intent(this, TwoNav.class);
            	// Add extra into the notification
            	launchIntent.putExtra("payload", payload);  
            	launchIntent.putExtra("message", message);  
            	// Restore activity stack with flags
            	launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	// Create a pending intent to launch the activity
            	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            	nota.setLatestEventInfo(this, mensajeInternoBar, message, contentIntent);

                //notification identifier      2 para push
                int PUSH_NOTIFICATION = 2;

                //Send notification to the notification manager
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 2 makes each message replace the previous push notification instead
                // of adding another, while number keeps counting.
                notificationManager.notify(PUSH_NOTIFICATION, nota);
                
                //now play selected sound
            	MediaPlayer mp = null;
            	try {
            	    AssetManager assets = this.getAssets();
            	    mp = new MediaPlayer();
            	    AssetFileDescriptor descriptor;
            	    
             		// sonido is a file name under symbols/sounds/ in the assets. A null or unknown
             		// name makes openFd throw, which the inner catch logs after the notification
             		// is already posted, releasing the player.
             		descriptor = assets.openFd("symbols/sounds/" + sonido);
        			mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        			descriptor.close();
            	    
	            	mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
	            	mp.prepare();
	            	// wait needs mp's monitor, hence the synchronized block. Nothing in this code
	            	// notifies mp, so the thread normally waits the full second, and the release
	            	// right after ends any sound still playing.
	            	synchronized (mp) {
	            	    mp.start();            	
	            		mp.wait(1000);  // 1 second to play sound max
            	    }
	            	mp.release();
	            	
	            	if(logConfig.loggingEnabled)
	            	{
	            		Log.i("twonav", "_________________C2DMReceiver.RELEASED");
	            	}
            	} catch(Exception e) {
            		if (mp != null) mp.release();
            		//error playing sound, ignore and just log with project's logging config
            		if(logConfig.loggingEnabled)
        	    	{
            			Log.i("twonav", "_________________C2DMReceiver.ERROR: ["+e.getMessage()+"]");
        	    	}
            	}
            }
		}
		catch(Exception e)
		{
			if(logConfig.loggingEnabled)
			{
	    		Log.i("twonav", "_________________C2DMReceiver. ERROR grave en onMessage  [" + e.getMessage() + "]");
			}
		}

    }
  
    // Called with the registration id once the device is registered
    @Override
    public final void a(String registration)
    {
		try
		{
	    	if(logConfig.loggingEnabled)
	    	{
	    		Log.i("twonav", "Push C2DMReceiver.onRegistered registration: " + registration);
	    	}
	    	
	      	// If sending the id throws, the id is only logged.
	      	TwoNav.sendPushRegistration(registration);
		}
		catch(Exception e)
		{
			if(logConfig.loggingEnabled)
			{
	    		Log.i("twonav", "_________________C2DMReceiver. ERROR grave en onRegistered  [" + e.getMessage() + "]");
			}
		}
    }

}
