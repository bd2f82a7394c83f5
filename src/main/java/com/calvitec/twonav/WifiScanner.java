/*
 * Holds the Wi-Fi manager, the last scan result string and two broadcast receivers that report
 * scan results and supplicant state to the engine through the activity.
 */
package com.calvitec.twonav;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class WifiScanner {
    
    TwoNav activity;
    WifiManager wifiManager;
    /**
     * Rebuilt by ScanResultsReceiver on each results broadcast as entries that each end with a
     * semicolon.
     */
    String scanResults;
    boolean scanning;
    ScanResultsReceiver scanReceiver;
    SupplicantStateReceiver stateReceiver;
    
    WifiScanner(TwoNav activity) {
        this.activity = activity;
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        scanReceiver = new ScanResultsReceiver(this);
        stateReceiver = new SupplicantStateReceiver(this);        
    }
}
