package cz.telsavan.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone lying flat turns from north to east: the compass reports each raw azimuth and the
 * smoothed heading over the recent readings.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuCompassTest {

	@Test
	public void headingFollowsThePhoneAndIsSmoothed() {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sensorManager);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		assertTrue(AnuCompass.isAvailable(context));

		AnuCompass compass = new AnuCompass(context);
		final List<float[]> headings = new ArrayList<float[]>();
		compass.setAnuCompassListener(new AnuCompass.AnuCompassListener() {
			@Override
			public void onAzimutChange(float azimut, double degree) {
				headings.add(new float[] { azimut, (float) degree });
			}
		});
		compass.start();
		assertTrue(sensors.hasListener(compass, accelerometer));
		assertTrue(sensors.hasListener(compass, magnetometer));

		// lying flat, top of the phone to the north (field north and down, in microtesla)
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0f, 0f, 9.81f }).build());
		assertTrue(headings.isEmpty());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
				.setValues(new float[] { 0f, 20f, -40f }).build());
		// top of the phone to the east: north is now on its left
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
				.setValues(new float[] { -20f, 0f, -40f }).build());

		assertEquals(2, headings.size());
		assertEquals(0f, headings.get(0)[0], 0.01f);
		assertEquals(0f, headings.get(0)[1], 0.01f);
		assertEquals((float) (Math.PI / 2), headings.get(1)[0], 0.01f);
		// the heading is the mean of north and east, negated
		assertEquals(-45f, headings.get(1)[1], 0.01f);

		compass.stop();
		assertFalse(sensors.hasListener(compass));
	}
}
