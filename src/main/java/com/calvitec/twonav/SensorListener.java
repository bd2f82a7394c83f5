package com.calvitec.twonav;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

/**
 * Holds the latest reading of one sensor in SI-style units for polling through getValue().
 */
final class SensorListener implements SensorEventListener
{
  final TwoNavSensorManager manager;
  int sensorDelay;
  Sensor sensor;
  float value;
  
  SensorListener(TwoNavSensorManager manager, Sensor sensor, int delay)
  {
    this.manager = manager;
    this.sensorDelay = delay;
    this.sensor = sensor;
    
    final int registerDelay = this.sensorDelay;
    // A null sensor is never registered, so unregister() reports false for it.
    if (this.sensor != null)
      this.manager.sensorManager.registerListener(this, this.sensor, registerDelay);
  }
  
  public final boolean unregister()
  {
    if (this.sensor != null) {
      this.manager.sensorManager.unregisterListener(this, this.sensor);
      return true;
    }
    return false;
  }
  
  public final float getValue()
  {
    return this.value;
  }
  
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  public final void onSensorChanged(SensorEvent event)
  {
    float values[] = event.values;
    float f = values[0];
    // The values are Android sensor type constants. A type not listed is stored raw.
    switch (this.sensor.getType())
    {
    case 12:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM Relative Humidity sensor");
      Log.e("LDU SENSORS", "HUMIDITY VALUE = " + f + "%");
      break;
    case 6:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM pressure sensor");
      Log.e("LDU SENSORS", "PRESSURE VALUE = " + f + " mbar");
      // Pressure arrives in hPa (mbar) and is stored in Pa, so 1013.25 becomes 101325.
      f *= 100.0F;
      break;
    case 13:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM ambient sensor");
      Log.e("LDU SENSORS", "AMBIENT VALUE = " + f + " \ufffdC");
      // Celsius is converted to kelvin, so 20 becomes 293.15.
      f += 273.15F;
      break;
    case 8:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM proximity sensor");
      Log.e("LDU SENSORS", "PROXIMITY VALUE = " + f + " cm");
      // Centimetres are converted to metres, so 5 becomes 0.05.
      f /= 100.0F;
      break;			
    case 5: 
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM light sensor");
      Log.e("LDU SENSORS", "LIGHT VALUE = " + f + " lx");
      break;
    }
    // This is a single float written on the sensor thread. Readers see the last value, or 0 before
    // the first event.
    this.value = f;
  }
}
