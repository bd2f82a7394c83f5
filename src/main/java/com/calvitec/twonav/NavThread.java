/*
 * Thread whose body runs the activity's runTwoNavApp apart from the thread that starts it.
 */
package com.calvitec.twonav;

final class NavThread extends Thread {
    
    final TwoNav activity;

    NavThread(TwoNav activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.runTwoNavApp();
    }
}
