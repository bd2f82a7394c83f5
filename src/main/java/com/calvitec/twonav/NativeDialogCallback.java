/*
 * Reports the result of a native share dialog with a toast: an error when the dialog did not
 * complete, published when the completion gesture is post, and cancelled otherwise. Errors from
 * the call are only logged and show no toast.
 */
package com.calvitec.twonav;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.Callback;
import com.facebook.widget.FacebookDialog.PendingCall;

final class NativeDialogCallback implements Callback {

    final TwoNav activity;

    NativeDialogCallback(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void onComplete(PendingCall pendingCall,
            Bundle data) {
        // Logged for every completion, including cancelled and incomplete ones.
        Log.d("twonav" , "Success!");
        boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
        String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
        // The gesture is checked only after completion. The comparison ignores case, and a missing
        // gesture is not a post.
        if (!didComplete) {
            Toast.makeText(activity.getApplicationContext(), "An error occurred", Toast.LENGTH_SHORT).show();                    
        } else if ("post".equalsIgnoreCase(gesture)) {
            Toast.makeText(activity.getApplicationContext(), "Message published", Toast.LENGTH_SHORT).show();                          
        } else {
            Toast.makeText(activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();                  
        }
    }

    @Override
    public void onError(PendingCall pendingCall,
            Exception error,
            Bundle data) {
        // toString gives the exception class and message, e.g. "Error: java.io.IOException:
        // timeout".
        String errorMessage = String.format("Error: %s", error.toString());
        Log.e("twonav" , errorMessage);
    }
}
