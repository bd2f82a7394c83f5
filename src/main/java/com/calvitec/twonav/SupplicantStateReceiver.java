/*
 * Translates Wi-Fi supplicant state broadcasts into numbered states posted to the engine as
 * WifiNetworkState messages, each carrying the number as a decimal string. The thirteen listed
 * states map to 0 through 12 in the order of the cases. An unlisted state posts nothing. An
 * authentication error adds a separate post of 13 after the state's own post.
 */
package com.calvitec.twonav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

final class SupplicantStateReceiver extends BroadcastReceiver {

    final WifiScanner owner;

    SupplicantStateReceiver(WifiScanner owner) {
        this.owner = owner;
    }
    
    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            Log.d("WifiReceiver", ">>>>SUPPLICANT_STATE_CHANGED_ACTION<<<<<<");
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // Each number is fixed per case rather than taken from the state's ordinal, e.g.
            // COMPLETED always posts "3" and DISCONNECTED "4".
            switch(state) {

            case ASSOCIATED:
                Log.i("SupplicantState", "ASSOCIATED");
                // Uses message 1029 with a key name and a string value, the same form used for
                // scan results and text changes.
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(0));
                break;

            case ASSOCIATING:
                Log.i("SupplicantState", "ASSOCIATING");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(1));
                break;

                // This state is set by wpa_supplicant when it starts authenticating
                // the connection.
            case AUTHENTICATING:
                Log.i("SupplicantState", "Authenticating...");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(2));
                break;

            // COMPLETED is the state logged as connected, and it posts 3.
            case COMPLETED:
                Log.i("SupplicantState", "Connected");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(3));
                break;

            // DISCONNECTED posts 4 whether or not an authentication error comes with it.
            case DISCONNECTED:
                Log.i("SupplicantState", "Disconnected");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(4));
                break;

            case DORMANT:
                Log.i("SupplicantState", "DORMANT");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(5));
                break;

                // This state is the first step in the WPA 4-way handshake.
            case FOUR_WAY_HANDSHAKE:
                Log.i("SupplicantState", "FOUR_WAY_HANDSHAKE");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(6));
                break;

            case GROUP_HANDSHAKE:
                Log.i("SupplicantState", "GROUP_HANDSHAKE");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(7));
                break;

            case INACTIVE:
                Log.i("SupplicantState", "INACTIVE");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(8));
                break;

            case INTERFACE_DISABLED:
                Log.i("SupplicantState", "INTERFACE_DISABLED");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(9));
                break;

            // INVALID posts 10, so the engine still receives a value for it.
            case INVALID:
                Log.i("SupplicantState", "INVALID");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(10));
                break;

            case SCANNING:
                Log.i("SupplicantState", "SCANNING");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(11));
                break;

            case UNINITIALIZED:
                Log.i("SupplicantState", "UNINITIALIZED");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(12));
                break;

            // A state without a case here is only logged, and the engine is not told.
            default:
                Log.i("SupplicantState", "Unknown");
                break;
            }
            // Read for every state, defaulting to -1 when absent. A DISCONNECTED broadcast with an
            // authentication error therefore sends "4" and then "13".
            int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                Log.i("ERROR_AUTHENTICATING", "ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                owner.activity.PDAUIEnginePostMessageString(1029,"WifiNetworkState", Integer.toString(13));
            }
        }
    }
    
}
