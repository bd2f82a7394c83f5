/*
 * On a scan-results broadcast, joins each result's text form into one string with a semicolon
 * after each entry. It then unregisters itself and posts the string to the engine as
 * WifiNetworksReceived.
 */
package com.calvitec.twonav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.util.Log;

import java.util.List;

final class ScanResultsReceiver extends BroadcastReceiver {

    final WifiScanner owner;

    ScanResultsReceiver(WifiScanner owner) {
        this.owner = owner;
    }
    
    @Override
    public void onReceive(Context c, Intent intent) {
        // Rebuilt from empty on each broadcast, e.g. two networks A and B give "A;B;".
        owner.scanResults = "";
        owner.scanning = true;
        List<ScanResult> results = owner.wifiManager.getScanResults();
        for (int i = 0; i < results.size(); i++) {
            String network = results.get(i).toString();
            Log.e("Twonav", "ASS network = \"" + network + "\"");
            if (network != "") {
                owner.scanResults = owner.scanResults + network + ";";
            }
        }
        // Unregistering here means each registration delivers a single set of results.
        owner.activity.unregisterReceiver(owner.scanReceiver);
        owner.activity.PDAUIEnginePostMessageString(1029, "WifiNetworksReceived", owner.scanResults);
    }
}
