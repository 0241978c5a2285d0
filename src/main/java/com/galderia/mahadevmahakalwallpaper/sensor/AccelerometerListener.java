/*
 * Wraps the device's default accelerometer so a caller can turn sampling on and off and get each
 * reading through a callback. The constructor looks up the sensor and shows a toast when there is
 * none. start and stop are guarded by the registered flag, so repeated calls do nothing. Each
 * change event hands its raw values array to the callback.
 */
package com.galderia.mahadevmahakalwallpaper.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import com.galderia.mahadevmahakalwallpaper.R;

public class AccelerometerListener implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;
    private ValuesCallback callback;
    private boolean registered = false;
    private int rateHz;


    public interface ValuesCallback {
        void onValues(float[] values);
    }

    public AccelerometerListener(Context context, ValuesCallback callback, int rateHz) {
        this.rateHz = rateHz;
        this.callback = callback;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (sensor == null) {
            Toast.makeText(context, context.getText(R.string.toast_sensor_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * rateHz must be positive because the period is 1000000/rateHz: 50 Hz gives 20000
     * microseconds, and 0 throws an ArithmeticException.
     */
    public void start() {
        if (registered) return;
        // sampling period in microseconds for the requested rate
        sensorManager.registerListener(this, sensor, 1000000/rateHz);
        registered = true;
    }

    public void stop() {
        if (!registered) return;
        sensorManager.unregisterListener(this);
        registered = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        callback.onValues(event.values);
    }

}
