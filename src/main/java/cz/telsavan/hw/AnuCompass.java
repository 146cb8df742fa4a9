package cz.telsavan.hw;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Combines accelerometer and magnetometer readings into an azimuth and smooths it over recent
 * samples.
 */
public class AnuCompass implements SensorEventListener {

	public interface AnuCompassListener {

		void onAzimutChange(float azimut, double degree);

	}

	/** Stack size for average value of azimut */
	private final static int ANGLE_STACK_SIZE = 50;

	/**
	 * Phone's Accelerometer.
	 */
	private float[] mGravity;
	/**
	 * Phone's Magnetometer.
	 */
	private float[] mGeomagnetic;

	/**
	 * SensorManager to access sensors.
	 */
	private SensorManager mSensorManager;

	/**
	 * Accelerometer to sense phone's orientation.
	 */
	private Sensor mAccelerometer;

	/**
	 * Magnetometer <br />
	 * We need this sensor together with accelerometer, for orientation in
	 * space.
	 */
	private Sensor mMagnetometer;

	/** Azimut angle of phone */
	private float mAzimut;

	/** Flag if listeners for compass sensors are registered */
	private boolean mStarted = false;
	
    /**
     * Recent raw azimuths, in radians. The oldest is dropped after averaging, so each average
     * covers up to ANGLE_STACK_SIZE + 1 samples.
     */
    private ArrayList<Float> mAzimutStack = new ArrayList<Float>();
    
    /**
     * External listener to notify about new values
     */
    private AnuCompassListener mCompassListener;

	/**
	 * getDefaultSensor returns null on devices without that sensor. isAvailable checks for both
	 * sensors.
	 */
	public AnuCompass(Context context) {
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor( 
				Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(
				Sensor.TYPE_MAGNETIC_FIELD);
	}

	
	/**
	 * Register sensor listeners to start compass. The compass is inactive
	 * until the start() method is called.
	 */
	public synchronized void start() {
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mMagnetometer,
				SensorManager.SENSOR_DELAY_GAME);
		mStarted = true;
	}
	
	/**
	 * Unregister sensor listeners to stop compass.
	 */
	public synchronized void stop() {
		mSensorManager.unregisterListener(this);
		mStarted = false;
	}
	
	/**
	 * Return if service is registered for receiving sensor values and provide
	 * azimut value and listener notification.
	 * 
	 * @return if operational
	 */
	public synchronized boolean isStared() { 
		return this.mStarted;
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing.
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Phone's accelerometer data register.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			mGravity = event.values;

		// Phone's magnetometer data register.
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			mGeomagnetic = event.values;

		// Azimut calculation.
		if (mGravity != null && mGeomagnetic != null) {
			// Nothing is computed until both sensors have reported at least once.
			// getRotationMatrix can fail, for example in free fall, and then no update is sent.
			float R[] = new float[9];
			float I[] = new float[9];

			boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
					mGeomagnetic);
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				// Azimut
				mAzimut = orientation[0];

				double deg = weightedAzimutInDeg(mAzimut);

				if (mCompassListener != null) {
					// The listener receives the raw azimuth in radians and the smoothed value in
					// degrees, negated into (-360, 0]. For example, a smoothed 90 is sent as -90.
					mCompassListener.onAzimutChange(mAzimut, -deg);
				}
			}
		}

	}

	/**
	 * Set listener for compass data.
	 * 
	 * @param anuCompassListener
	 */
	public void setAnuCompassListener(AnuCompassListener anuCompassListener) {
		mCompassListener = anuCompassListener;
	}

	/**
	 * Method computes average value of azimut
	 * 
	 */
	private double weightedAzimutInDeg(float azimut) {
		// Averages unit vectors instead of the angles themselves so the result survives the
		// wrap-around. Averaging 359° and 1° directly gives 180°, while the sin/cos average gives
		// 0°.
		double ret = 0;
		
		mAzimutStack.add(azimut);
		
		double avgSin = 0;
		double avgCos = 0;
		
		int count = mAzimutStack.size();
		for(int i = 0; i < count; i++){
			 float radAngle = mAzimutStack.get(i);
			 avgSin += Math.sin(radAngle);
			 avgCos += Math.cos(radAngle); 
		}
		
		// count is at least 1 because the current value was just added.
		avgSin = avgSin / count;
		avgCos = avgCos / count;

		ret = Math.atan2(avgSin, avgCos);
		
		ret = Math.toDegrees(ret);
		
		// atan2 returns values in (-180, 180]. Adding 360 and taking the remainder maps them into
		// [0, 360), so -90 becomes 270.
		ret += 360;
		ret %= 360;		

		if (mAzimutStack.size() > ANGLE_STACK_SIZE) {
			mAzimutStack.remove(0);
		}
		return ret;
	}

	/**
	 * Return if compass is available on this device.
	 * 
	 * @return true if compass service is available
	 */
	public static boolean isAvailable(Context context) {
		boolean accel = false;
		boolean magne = false;
		SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		Sensor accelerometer = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		if(accelerometer != null)
			accel = true;
		if(magnetometer != null)
			magne = true;
		
		// The compass needs both sensors, so both must be present.
		return accel && magne;
	}
	
	
	/** Get azimut angle offset depending on current display rotation 
	 * @param context
	 * @return number of degrees the display is rotated by
	 */
	public static float getDisplayOrientationOffset(Context context) {

		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = mWindowManager.getDefaultDisplay();
		
		int displayOrientation = mDisplay.getRotation();
		float displayRotationOffset = 0;
		switch (displayOrientation) {
		case Surface.ROTATION_90: {
			displayRotationOffset = 90;
			break;
		}
		case Surface.ROTATION_180: {
			displayRotationOffset = 180;
			break;
		}
		case Surface.ROTATION_270: {
			displayRotationOffset = 270;
			break;
		}
		// Covers ROTATION_0.
		default: {
			displayRotationOffset = 0;
			break;
		}
		}
		
		return displayRotationOffset;
	}
	
}
