/*
 * Adapts TwoNav to ProgressListener, passing each progress update unchanged to nav.UpdateMonitor
 * and returning its boolean result.
 */
package com.calvitec.twonav;

import com.calvitec.common.ProgressListener;

public final class NavMonitorCallback implements ProgressListener {
	final TwoNav nav;
	public NavMonitorCallback (TwoNav nav){
		this.nav=nav;
	}
	
	@Override
	public final boolean updateMonitor (int total, int size, String text, String name, int monitorId)
	{
		return nav.UpdateMonitor(total, size, text, name, monitorId);
	}
}
