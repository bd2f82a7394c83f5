/*
 * A started, unbound service that moves itself to the foreground with an ongoing notification. The
 * notification cannot be cleared, opens TwoNav when tapped, and is removed when the service is
 * destroyed. Id 1 is used for notify, startForeground and cancel alike, so all three refer to the
 * same notification.
 */
package com.calvitec.twonav;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.calvitec.twonavvelo.R;

public class TwoNavService extends Service {
	// Background service kept in the foreground with an ongoing notification
 
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null refuses any attempt to bind to this service.
		return null;
	}
	
	@Override
	public void onDestroy() 
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		nm.cancel(1); //1 = Foreground service notification
		stopForeground(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{

		Log.e("twonav", "---- service starting!!!");
		
		// Application name shown in the notification
        CharSequence mensajeInternoBar = getText(R.string.app_name_trial);
        
        Notification notification;
		// Only the icon depends on the API level, with iconbar3 used from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			//Build the notification for the notification bar
	        notification = new Notification(R.drawable.iconbar3, mensajeInternoBar, System.currentTimeMillis());
		}
		else
		{
			//Build the notification for the notification bar
	        notification = new Notification(R.drawable.iconbar2, mensajeInternoBar, System.currentTimeMillis());
		}
        
        // Together these flags keep the user from dismissing the entry while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
		// Set up the Intent to launch when the notification is clicked
    	Intent launchIntent = new Intent(this, TwoNav.class);
    	// Create a pending intent to launch the activity
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);

    	// The app name is used for both the title and the text.
    	notification.setLatestEventInfo(this, mensajeInternoBar, mensajeInternoBar, contentIntent);
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
        nm.notify(1, notification);
        
        startForeground(1, notification);
        
        // START_NOT_STICKY means that if the system kills the process, the service is not
        // recreated until something starts it again.
        return START_NOT_STICKY;
	}

	
}
