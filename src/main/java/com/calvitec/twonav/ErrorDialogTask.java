/*
 * Runnable that asks the TwoNav activity to show its error dialog.
 */
package com.calvitec.twonav;

final class ErrorDialogTask implements Runnable {

    final TwoNav activity;

    ErrorDialogTask(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.showErrorDialog();        
    }
}
