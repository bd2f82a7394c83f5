/*
 * On each storage broadcast, logs the intent's data if logging is on and asks the activity to
 * refresh its external storage state.
 */
package com.calvitec.twonav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class StorageReceiver extends BroadcastReceiver {

    final TwoNav activity;

    StorageReceiver(TwoNav activity) {
        this.activity = activity;
    }
        
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (TwoNav.appConfig.loggingEnabled) {
            // A null data URI prints as "null" in the concatenation.
            Log.i("test", "Storage: " + intent.getData());
        }
        activity.updateExternalStorageState();
    }
}
