/*
 * An activity that opens a Facebook SDK session with the email read permission and ties the SDK's
 * active session to its own lifecycle. onCreate registers itself as TwoNav.facebookActivity, then
 * restores or creates the active session and opens it. onStart and onStop add and remove
 * statusCallback, and onSaveInstanceState stores the session in the bundle. onActivityResult
 * forwards login results to the session, and isSessionOpen lets other code check login state
 * without an instance.
 */
package com.calvitec.twonav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

public class TwoNavFacebook extends Activity
{
    TwoNavFacebook facebookInstance;
    SensorSettings logConfig = new SensorSettings();
    /**
     * Receives session state changes; it is passed when opening and also attached in onStart.
     */
    private Session.StatusCallback statusCallback = new FacebookSessionCallback(this);    

    // Constructor
    public TwoNavFacebook ()
    {
    }
    
    public static boolean isSessionOpen()
    {
    	Session session = Session.getActiveSession();
        return (session != null && session.isOpened());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK's login flow returns its result here, and the session learns the outcome only
        // through this call.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

      
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		TwoNav.facebookActivity = this;
		
        Session session = Session.getActiveSession();

        if (session == null)
        {
            if (savedInstanceState != null) 
            {
                // A session saved by onSaveInstanceState is restored first, and a new Session is
                // built only when none was saved.
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }

            if (session == null)
            {
                session = new Session(this);
            }

            Session.setActiveSession(session);

            // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened right
            // away.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            {
                session.openForRead(new Session.OpenRequest(this)
                .setCallback(statusCallback)
                .setPermissions(Arrays.asList("email")));
            }
        }

        // An opened or closed session is reopened through openActiveSession, with login UI allowed
        // by the true argument. Any other state goes to openForRead.
        if (session.isOpened() || session.isClosed())
        {
            if (statusCallback == null)
            {
                statusCallback = new FacebookSessionCallback(this);
            }		
            Session.openActiveSession(this, true, statusCallback);
            
            if(logConfig.loggingEnabled)
        	{
        		Log.i("twonav", "***** facebook: openActiveSession ");
        	}
        } 
        else
        {
            session.openForRead(new Session.OpenRequest(this)
            .setCallback(statusCallback)
            .setPermissions(Arrays.asList("email")));
        }
        
        facebookInstance =this;   
    }
	
    @Override
    public void onDestroy()
    {
        if(logConfig.loggingEnabled)
    	{
    		Log.i("twonav", "***** facebook: onDestroy() ");
    	}
        
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();    
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // onCreate always leaves an active session set, which this method and onStop use without a
        // null check.
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop()
    {
        if(logConfig.loggingEnabled)
    	{
    		Log.i("twonav", "***** facebook: onStop() ");
    	}
        
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }
}
