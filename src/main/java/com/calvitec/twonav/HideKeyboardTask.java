/*
 * Hides the soft keyboard from the view in use, clears the activity's keyboardShown flag and posts
 * message 1026 with argument 0 to the engine. If the input method service is missing, nothing
 * happens and the flag stays set.
 */
package com.calvitec.twonav;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardTask implements Runnable {

    final TwoNav activity;

    HideKeyboardTask(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // With autoStart the window token comes from glView, otherwise from softwareView.
            if (TwoNav.appConfig.autoStart) {
                imm.hideSoftInputFromWindow(TwoNav.glView.getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(TwoNav.softwareView.getWindowToken(), 0);
            }
            // Clearing the flag lets ShowKeyboardTask bring the keyboard up again.
            activity.keyboardShown = false;
            activity.PDAUIEnginePostMessage(1026, 0, 0);
            if (TwoNav.appConfig.loggingEnabled) {
                Log.v("twonav","*****_________________JNI_HideVirtualKeyboardCallBack() HIDE OK");
            }
        }
    }
}
