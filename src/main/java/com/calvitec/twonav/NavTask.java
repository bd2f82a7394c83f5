package com.calvitec.twonav;

/**
 * Shows the activity's error dialog.
 */
final class NavTask implements Runnable {

    final TwoNav activity;

    NavTask(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.showErrorDialog();        
    }
}
