/*
 * Shows or hides the activity's floating edit box according to floatingEditVisible. When visible,
 * it prepares the box and loads its initial text. It then lays it out, brings it to front and
 * focuses it with the cursor at the end. It also forces the soft keyboard up. Otherwise it hides
 * the box if one exists.
 */
package com.calvitec.twonav;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class ShowEditTextTask implements Runnable {

    final TwoNav activity;

    ShowEditTextTask(TwoNav activity) {
        this.activity = activity;
    }
    
    /**
     * The edit box is placed at the activity's x and y, with its width and height.
     */
    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.floatingEditVisible) {
            // Runs before any use of floatingEditText, so the box exists on this branch.
            activity.initializeFloatingEdit();
            activity.floatingEditText.setText(activity.floatingEditInitialText);
            activity.editLayoutParams.gravity = Gravity.TOP;
            // Only the top and left margins are set; right and bottom stay zero, so width and
            // height alone fix the far edges.
            activity.editLayoutParams.setMargins(activity.floatingEditX,activity.floatingEditY,0,0);
            activity.editLayoutParams.width = activity.floatingEditWidth;
            activity.editLayoutParams.height = activity.floatingEditHeight;
            Log.e("twonav","***** edittext "+activity.floatingEditX+" "+activity.floatingEditY+" "+activity.floatingEditWidth+" "+ activity.floatingEditHeight+" ");
            activity.floatingEditText.setLayoutParams(activity.editLayoutParams);
            activity.floatingEditText.bringToFront();
            // The cursor is placed at the text length both before and after focusing, e.g. at 5
            // for "Hello".
            activity.floatingEditText.setSelection(activity.floatingEditText.getText().length());
            activity.floatingEditText.setVisibility(View.VISIBLE);
            activity.floatingEditText.requestFocus();
            activity.floatingEditText.setSelection(activity.floatingEditText.getText().length());
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
            imm.showSoftInput(activity.floatingEditText,InputMethodManager.SHOW_FORCED);
        } else {
            if (activity.floatingEditText!=null) {
                // Hiding is skipped when no box exists; GONE also frees the space it took in the
                // layout.
                activity.floatingEditText.setVisibility(View.GONE);
            }
        }
        
    }

}
