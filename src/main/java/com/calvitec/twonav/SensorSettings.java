/*
 * Sensor settings built on InternetSettings; the instance initializer runs after the superclass
 * constructor and turns logging and tracing on for every instance.
 */
package com.calvitec.twonav;

import com.calvitec.common.InternetSettings;

@SuppressWarnings("serial")
public final class SensorSettings extends InternetSettings {

	public boolean autoStart = true;

	public int mode = 0;

	public boolean recording = false;

	public String accountName;
	public String accountToken;

	// overrides
	{
		loggingEnabled = true;
		traceEnabled = true;
	}
}
