package com.calvitec.twonav;

/**
 * Shows the activity's error dialog.
 */
final class NavTask implements Runnable {

    final TwoNav activity;

    NavTask(TwoNav acct) {
        activity = acct;
    }
    
    @Override
    public void run() {
        activity.showErrorDialog();        
    }
}
