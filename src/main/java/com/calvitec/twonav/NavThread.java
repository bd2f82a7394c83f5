package com.calvitec.twonav;

/**
 * Runs the main app loop of the activity on its own thread.
 */
final class NavThread extends Thread {
    
    final TwoNav activity;

    NavThread(TwoNav acct) {
        super();
        this.activity = acct;
    }
    
    @Override
    public void run() {
        this.activity.runTwoNavApp();
    }
}
