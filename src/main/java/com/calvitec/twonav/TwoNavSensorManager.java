/*
 * Wraps the device's environmental sensors for native queries. The constructor lists all sensors,
 * and registerSensors creates a SensorListener for each ambient temperature, light, humidity,
 * pressure or proximity sensor it finds. JNI_HasSensorValue reports whether a listener exists for
 * a type, and JNI_GetSensorValue returns that listener's getValue or -1. unregister is called only
 * from finalize.
 */
package com.calvitec.twonav;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class TwoNavSensorManager
{
	TwoNav nav;
    SensorManager sensorManager;
    /**
     * A raw List of Sensor objects, filled by the constructor; it stays null when no SensorManager
     * is available.
     */
    List sensors;
    /**
     * Each listener field stays null when the device has no sensor of that type, and
     * JNI_HasSensorValue treats a null field as absent.
     */
    private SensorListener pressureSensor = null;
    private SensorListener humiditySensor = null;
    private SensorListener ambientSensor = null;
    private SensorListener proximitySensor = null;
    private SensorListener lightSensor = null;
    
    TwoNavSensorManager(TwoNav nav)
    {
		this.nav = nav;
		
		sensorManager = (SensorManager) nav.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		}
		
		registerSensors();
    	
    	Log.e("LDU SENSORS", "Init");
    }

    
    ///////////////////////// SENSOR OPERATIONS ///////////////////////////////
	
    private float JNI_GetSensorValue(int sensortype)
    {
    	float result = -1;
    	
    	// The check ensures the listener used below is non-null, and types without a listener keep
    	// the result -1.
    	if (JNI_HasSensorValue(sensortype))
    	{
	    	switch(sensortype)
	    	{
	    		case Sensor.TYPE_AMBIENT_TEMPERATURE:
	    		{
	  				result = ambientSensor.getValue();
	    			break;
	    		}
	    			
	    		case Sensor.TYPE_MAGNETIC_FIELD:
	    		{
	    			break;
	    		}
	    			
	    		case Sensor.TYPE_LIGHT:
	    		{	
	        		result = lightSensor.getValue();
	    			break;
	    		}
	    			
	    		case Sensor.TYPE_RELATIVE_HUMIDITY:
	    		{
	    			result = humiditySensor.getValue();
	    			break;
	    		}
	    			
	    		case Sensor.TYPE_GRAVITY:
	    		{
	    			break;
	    		}
	    			
	    		case Sensor.TYPE_GYROSCOPE:
	    		{
	    			break;
	    		}
	    			
	    		case Sensor.TYPE_PRESSURE:
	    		{
	    			result = pressureSensor.getValue();   			

	    			break;
	    		}
	    			
	    		case Sensor.TYPE_PROXIMITY:
	    		{
	        		result = proximitySensor.getValue();
	    			break;
	    		}
	    			
	    		case Sensor.TYPE_ROTATION_VECTOR:
	    		{
	    			break;
	    		}
	    			
	    		case Sensor.TYPE_TEMPERATURE:
	    		{
	    			break;
	    		}   			
	    	}
    	}
    	
    	return result;
    }
    
    
    private boolean JNI_HasSensorValue(int sensortype)
    {
    	boolean result = false;
    	
    	// Magnetic field, gravity, gyroscope, rotation vector and TYPE_TEMPERATURE always report
    	// false because registerSensors keeps no listener for them. Type codes not listed here
    	// also give false.
    	switch(sensortype)
    	{
    		case Sensor.TYPE_AMBIENT_TEMPERATURE:
    		{
    			if (ambientSensor == null) result = false;
    			else result = true;
    			
    			break;
    		}
    			
    		case Sensor.TYPE_MAGNETIC_FIELD:
    		{
    			result = false;
    			break;
    		}
    			
    		case Sensor.TYPE_LIGHT:
    		{
    			if (lightSensor == null) result = false;
    			else result = true;
    			
    			break;
    		}
    			
    		case Sensor.TYPE_RELATIVE_HUMIDITY:
    		{
    			if (humiditySensor == null) result = false;
    			else result = true;
    			
    			break;
    		}
    			
    		case Sensor.TYPE_GRAVITY:
    		{
    			result = false;
    			break;
    		}
    			
    		case Sensor.TYPE_GYROSCOPE:
    		{
    			result = false;
    			break;
    		}
    			
    		case Sensor.TYPE_PRESSURE:
    		{
    			if (pressureSensor == null) result = false;
    			else result = true; 
    			
    			break;
    		}
    			
    		case Sensor.TYPE_PROXIMITY:
    		{
    			if (proximitySensor == null) result = false;
    			else result = true; 
    			
    			break;
    		}
    			
    		case Sensor.TYPE_ROTATION_VECTOR:
    		{
    			result = false;
    			break;
    		}
    			
    		case Sensor.TYPE_TEMPERATURE:
    		{
    			result = false;
    			break;
    		}   			
    	}

    	return result;

    }

    
    private void registerSensors()
    {
    	int sensorSpeed;
    	
    	if (nav.sdkVersion >= 9){
	    	// API9 sets sleep time in microseconds
	    	sensorSpeed = 1000000;	//update sensor every 1 second
    	}
    	else
    	{
    		// Before API 9 only the SENSOR_DELAY constants are accepted, so the microsecond period
    		// is not used there.
    		sensorSpeed = SensorManager.SENSOR_DELAY_NORMAL;
    	}
    	
        // When a device lists two sensors of one type, only the first one gets a listener.
        for (Iterator i = sensors.iterator(); i.hasNext();) 
        {
        	Sensor sensor = (Sensor)i.next();
        	
			switch (sensor.getType()) 
			{
				case Sensor.TYPE_AMBIENT_TEMPERATURE:
				{
					Log.e("LDU SENSORS", "Has ambient sensor");
					if (ambientSensor == null) ambientSensor = new SensorListener (this, sensor, sensorSpeed);
	    			break;
				}
				
				case Sensor.TYPE_LIGHT:   
				{
					Log.e("LDU SENSORS", "Has light sensor");
					if (lightSensor == null) lightSensor = new SensorListener (this, sensor, sensorSpeed);
					break;
				}
				
				case Sensor.TYPE_RELATIVE_HUMIDITY:   
				{
					Log.e("LDU SENSORS", "Has Relative Humidity sensor");
					if (humiditySensor == null) humiditySensor = new SensorListener(this, sensor, sensorSpeed);
	    			break;
	   			}
				
				case Sensor.TYPE_PRESSURE:  
				{
					Log.e("LDU SENSORS", "Has pressure sensor");
					if (pressureSensor == null) pressureSensor = new SensorListener(this, sensor, sensorSpeed);
					break;
				}
				
				case Sensor.TYPE_PROXIMITY:   
				{
					Log.e("LDU SENSORS", "Has proximity sensor");
					if (proximitySensor == null) proximitySensor = new SensorListener (this, sensor, sensorSpeed);
					break;
				}
			} 
        }
    }
    
    
    @Override
    public void finalize()
    {
    	// Only listeners that were actually created are unregistered. TwoNav calls this when it is
    	// destroyed.
    	if (humiditySensor != null) humiditySensor.unregister();
    	if (pressureSensor != null) pressureSensor.unregister();
    	if (lightSensor != null) lightSensor.unregister();
    	if (ambientSensor != null) ambientSensor.unregister();
    	if (proximitySensor != null)proximitySensor.unregister();
    }
    
    
}
