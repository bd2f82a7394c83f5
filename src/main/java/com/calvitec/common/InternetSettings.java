/*
 * Holds logging and tracing switches, both on by default, handed to each transfer built with them.
 */
package com.calvitec.common;

public class InternetSettings 
{
	public boolean loggingEnabled = true;
	public boolean traceEnabled = true;
	
	public InternetSettings()
	{
	}
}
