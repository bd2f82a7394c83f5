/*
 * Brings up the soft keyboard for the view in use and tells the engine with message 1026, argument
 * 1. It does nothing when the input method service is missing or the keyboard flag is already set.
 */
package com.calvitec.twonav;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard once. keyboardShown stops a second toggle until HideKeyboardTask clears
 * it.
 */
final class ShowKeyboardTask implements Runnable {

    final TwoNav activity;

    ShowKeyboardTask(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (activity.keyboardShown == false) {
                if (TwoNav.appConfig.autoStart) {
                    // Hiding first from the chosen view's window means the toggle that follows
                    // opens the keyboard from a closed state.
                    imm.hideSoftInputFromWindow(TwoNav.glView.getWindowToken(), 0);
                } else {
                    imm.hideSoftInputFromWindow(TwoNav.softwareView.getWindowToken(), 0);
                }
                imm.toggleSoftInput(0, 0);
                activity.keyboardShown = true;
                // Matches HideKeyboardTask, which posts the same message with argument 0.
                activity.PDAUIEnginePostMessage(1026, 1, 0);
                if (TwoNav.appConfig.loggingEnabled) {
                    Log.v("twonav","*****_________________JNI_ShowVirtualKeyboardCallBack() SHOW OK");
                }
            }
        }
    }
}
