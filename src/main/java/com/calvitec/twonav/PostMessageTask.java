/*
 * Runnable that posts engine message 275 with two zero arguments through the TwoNav activity.
 */
package com.calvitec.twonav;

final class PostMessageTask implements Runnable {

    final TwoNav activity;

    PostMessageTask(TwoNav activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.PDAUIEnginePostMessage(275, 0, 0);        
    }
}
