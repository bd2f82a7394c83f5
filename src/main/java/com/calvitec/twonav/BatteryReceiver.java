/*
 * Copies the battery status and charge level from each battery broadcast into fields of the TwoNav
 * activity it was built with.
 */
package com.calvitec.twonav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver {
    final TwoNav activity;

    BatteryReceiver(TwoNav activity) {
        this.activity = activity;
    }
        
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Both extras default to -1 when the intent lacks them, so readers of these fields see -1
        // for an unknown value.
        activity.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        activity.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }
}
