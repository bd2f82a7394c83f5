/*
 * Forwards the full text of a watched field to the engine after every change as a
 * compeEngine_modifyTextBoxValue message; the before and after callbacks do nothing.
 */
package com.calvitec.twonav;

import android.text.Editable;
import android.text.TextWatcher;

final class TextChangeWatcher implements TextWatcher {
    final TwoNav activity;

    TextChangeWatcher(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void afterTextChanged(Editable s) {}
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Sends the whole current text, not just the changed range given by start and count.
        activity.PDAUIEnginePostMessageString(1029, "compeEngine_modifyTextBoxValue", s.toString());
    }
}
