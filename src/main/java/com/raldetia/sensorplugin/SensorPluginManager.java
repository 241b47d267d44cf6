/*
 * Keeps the latest gyroscope, magnetic-field and ambient-temperature readings in public static
 * fields for Unity code to read. Each Get method gets the sensor service through
 * UnityPlayer.currentActivity and registers the one shared listener for one sensor type at UI
 * delay. A reading's fields therefore stay 0 until its Get method has been called and the sensor
 * has reported. The listener tells events apart by sensor type and overwrites only the matching
 * fields, and nothing here unregisters it.
 */
package com.raldetia.sensorplugin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SensorPluginManager {
	public static final String objectName="__SENSOR_PLUGIN_MANAGER";
	public static float gx = 0;
	public static float gy = 0;
	public static float gz = 0;
	public static float mx = 0;
	public static float my = 0;
	public static float mz = 0;
	public static float temperature = 0;
	
	/**
	 * All three Get methods register this same listener, so events from every registered sensor
	 * arrive here and are split by type.
	 */
	public static SensorEventListener mSensorListener = new SensorEventListener(){
		@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
		    int sensorType = event.sensor.getType();
		    switch (sensorType) {
			    // 회전
			    case Sensor.TYPE_GYROSCOPE:
		            // Each axis is rounded to six decimals: 0.1234567 times 1000000 is 123456.7,
		            // which rounds to 123457, and times 0.000001 gives about 0.123457.
		            double gyroX = Math.round((values[0])*1000000);
		            double gyroY = Math.round((values[1])*1000000);
		            double gyroZ = Math.round((values[2])*1000000);      

		            gx = (float)(gyroX*0.000001);
		            gy = (float)(gyroY*0.000001);
		            gz = (float)(gyroZ*0.000001);
			        break;
			    // 자기장
			    case Sensor.TYPE_MAGNETIC_FIELD:
		            // Same six-decimal rounding as the gyroscope, done in one expression per axis.
		            mx = (float)(Math.round((values[0])*1000000)*0.000001);
		            my = (float)(Math.round((values[1])*1000000)*0.000001);
		            mz = (float)(Math.round((values[2])*1000000)*0.000001);
			        break;
			    // 주변 온도(℃)
			    case Sensor.TYPE_AMBIENT_TEMPERATURE:
				        Log.d("CHI","V0:"+values[0]);
			    		// Temperature is stored as reported, without rounding.
			    		temperature =values[0];
			        break;
			   }
		}
	};
	
	// 자이로스코프
	public static void GetGyroscope(){
		// currentActivity must already be set, because the sensor service is fetched through it.
		final SensorManager sensorManager =(SensorManager)UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
	    sensorManager.registerListener(
	    		mSensorListener,
	            sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 
	            SensorManager.SENSOR_DELAY_UI
	            );
	}

	// 자기장
	public static void GetMagnetic(){
		final SensorManager sensorManager =(SensorManager)UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
	    sensorManager.registerListener(
	        mSensorListener,
	        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
	        SensorManager.SENSOR_DELAY_UI
	      );
	}

	// 주변 온도
	public static void GetTemperature(){
		final SensorManager sensorManager =(SensorManager)UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
	    sensorManager.registerListener(
	        mSensorListener,
	        sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE),
	        SensorManager.SENSOR_DELAY_UI
	      );
	}

}
