package com.nordano.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.nordano.smileypops.lib.Settings;

/**
 * Tells its OnShakeListener when the device is shaken, at most once a second. It listens to the
 * accelerometer between resume() and pause().
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	// quiet time after a shake, in ns of event.timestamp
	private static final long SHAKE_PAUSE_NS = 1000000000L;

	// A shake is an acceleration of more than threshold g (x, y and z together, gravity
	// included): 3.0 g at sensitivity 0 down to 1.3 g at sensitivity 100.
	private static float threshold;

	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private long lastShakeTime = Long.MIN_VALUE;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// The settings bar skips setSensitivity when the saved value equals its start value.
		setSensitivity(Settings.SHAKE_SENSITIVITY);
	}

	public static void setSensitivity(int sensitivity) {
		sensitivity = Math.max(0, Math.min(100, sensitivity));
		threshold = 3.0f - sensitivity * 0.017f;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void resume() {
		if (sensorManager == null) {
			return;
		}
		Sensor accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void pause() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor != null
				&& event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		double gForce = Math.sqrt(x * x + y * y + z * z)
				/ SensorManager.GRAVITY_EARTH;

		if (gForce > threshold
				&& event.timestamp >= lastShakeTime + SHAKE_PAUSE_NS) {
			lastShakeTime = event.timestamp;
			if (onShakeListener != null) {
				onShakeListener.onShake();
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
