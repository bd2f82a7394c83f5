/*
 * Registers one listener for the given sensor at construction and stores the sensor's latest first
 * value, converted by sensor type, for getValue to read. A null sensor registers nothing, and
 * unregister then returns false.
 */
package com.calvitec.twonav;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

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
    
    if (this.sensor != null)
      this.manager.sensorManager.registerListener(this, this.sensor, this.sensorDelay);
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
    // Only values[0] is used; humidity and light readings are stored unchanged.
    float reading = event.values[0];
    // A sensor type not listed is stored raw.
    switch (this.sensor.getType())
    {
    case Sensor.TYPE_RELATIVE_HUMIDITY:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM Relative Humidity sensor");
      Log.e("LDU SENSORS", "HUMIDITY VALUE = " + reading + "%");
      break;
    case Sensor.TYPE_PRESSURE:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM pressure sensor");
      Log.e("LDU SENSORS", "PRESSURE VALUE = " + reading + " mbar");
      // Pressure arrives in hPa and is stored in pascals, so 1013.25 becomes 101325.
      reading *= 100.0F;
      break;
    case Sensor.TYPE_AMBIENT_TEMPERATURE:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM ambient sensor");
      Log.e("LDU SENSORS", "AMBIENT VALUE = " + reading + " \ufffdC");
      // Celsius to kelvin, so 20 becomes 293.15.
      reading += 273.15F;
      break;
    case Sensor.TYPE_PROXIMITY:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM proximity sensor");
      Log.e("LDU SENSORS", "PROXIMITY VALUE = " + reading + " cm");
      // Centimetres to metres, so 5 becomes 0.05.
      reading /= 100.0F;
      break;			
    case Sensor.TYPE_LIGHT:
      Log.e("LDU SENSORS", "I'm RECEIVING DATA FROM light sensor");
      Log.e("LDU SENSORS", "LIGHT VALUE = " + reading + " lx");
      break;
    }
    this.value = reading;
  }
}
