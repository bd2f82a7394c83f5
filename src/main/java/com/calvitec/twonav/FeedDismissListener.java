/*
 * When the feed dialog is dismissed, releases one permit on the activity's semaphore so that a
 * thread blocked acquiring it can proceed.
 */
package com.calvitec.twonav;

import android.content.DialogInterface;

final class FeedDismissListener implements DialogInterface.OnDismissListener {

    final FeedDialogTask owner;

    FeedDismissListener(FeedDialogTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        owner.activity.semaphore.release();            
    }
}
