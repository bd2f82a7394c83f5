/*
 * Builds and shows the feed web dialog from the activity's session and share parameters. It wires
 * in a listener that turns the result into a toast and a listener that releases the activity's
 * semaphore on dismissal.
 */
package com.calvitec.twonav;

import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;

final class FeedDialogTask implements Runnable {

    final TwoNav activity;

    FeedDialogTask(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        OnCompleteListener listener = new FeedCompleteListener(this);
        // The dialog is kept in activity.webDialog and built on the context of the static glView.
        activity.webDialog = new WebDialog.FeedDialogBuilder(TwoNav.glView.getContext(),
                                            activity.facebookSession, activity.shareParams)
                .setOnCompleteListener(listener)
                .build();
        // Set before show, so every dismissal of this dialog releases the semaphore.
        activity.webDialog.setOnDismissListener(new FeedDismissListener(this));
        activity.webDialog.show();
    }
}
