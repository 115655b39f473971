/*
 * Switches the camera torch from light-sensor readings between start and stop; the camera manager
 * passed to start is held only until stop.
 */
package com.syrinia.rechargeapplication.shop.add;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import camera.CameraManager;

/**
 * Switches the torch by the ambient light sensor while scanning: on in the dark, off in bright
 * light. Does nothing on a device without a light sensor.
 */
final class AmbientLightListener implements SensorEventListener {

  /**
   * At or below 45 lux the torch goes on and at or above 450 it goes off. In between it keeps its
   * state, so a reading hovering near one threshold does not toggle it back and forth.
   */
  private static final float TOO_DARK_LUX = 45.0f;
  private static final float BRIGHT_ENOUGH_LUX = 450.0f;

  private final Context context;
  private CameraManager cameraManager;
  private Sensor lightSensor;

  AmbientLightListener(Context context) {
    this.context = context;
  }

  void start(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    if (lightSensor != null) {
      sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
  }

  /**
   * Does nothing unless start found a sensor; afterwards cameraManager is null, so a late event
   * changes nothing.
   */
  void stop() {
    if (lightSensor != null) {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensorManager.unregisterListener(this);
      cameraManager = null;
      lightSensor = null;
    }
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    // For a light sensor the first value is the ambient level in lux.
    float ambientLightLux = sensorEvent.values[0];
    if (cameraManager != null) {
      if (ambientLightLux <= TOO_DARK_LUX) {
        cameraManager.setTorch(true);
      } else if (ambientLightLux >= BRIGHT_ENOUGH_LUX) {
        cameraManager.setTorch(false);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // do nothing
  }
}
