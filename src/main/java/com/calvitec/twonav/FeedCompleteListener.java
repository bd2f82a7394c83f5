/*
 * Turns the outcome of the feed web dialog into a short toast. A returned post id means published,
 * and a missing id or a cancel exception means cancelled. Any other failure shows an error. It
 * reaches the activity through the FeedDialogTask that created it.
 */
package com.calvitec.twonav;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog.OnCompleteListener;

final class FeedCompleteListener implements OnCompleteListener {

    final FeedDialogTask owner;

    FeedCompleteListener(FeedDialogTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void onComplete(Bundle values,
            FacebookException error) {
        // Only the success path reads the values bundle; the failure branches never touch it.
        if (error == null) {
            // When the story is posted, report the success.
            final String postId = values.getString("post_id");
            if (postId != null) {
                // The application context is used for the toast rather than the dialog's context.
                Toast.makeText(owner.activity.getApplicationContext(),
                    "Message published", Toast.LENGTH_SHORT).show();
            } else {
                // User clicked the Cancel button
                Toast.makeText(owner.activity.getApplicationContext(), 
                    "Publish cancelled", Toast.LENGTH_SHORT).show();
            }
        } else if (error instanceof FacebookOperationCanceledException) {
            // User clicked the "x" button
            Toast.makeText(owner.activity.getApplicationContext(), 
                "Publish cancelled", Toast.LENGTH_SHORT).show();
        } else {
            // Generic, ex: network error
            Toast.makeText(owner.activity.getApplicationContext(), 
            "Error posting story", Toast.LENGTH_SHORT).show();
        }
    }
}
