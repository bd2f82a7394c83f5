/*
 * Makes the shared glView the activity's content and shows it, but only when glView reports that
 * it can be shown.
 */
package com.calvitec.twonav;

final class ShowViewTask implements Runnable {

    final TwoNav activity;

    ShowViewTask(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        if (TwoNav.glView.canShow()) {
            activity.setContentView(TwoNav.glView);
            TwoNav.glView.show();
        }
    }
}
