package com.velnenor.androidapp.walkmate.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepDetectorTest {

    /** Feeds 50 samples a second (SENSOR_DELAY_GAME), one at a time and scaled as WalkmateSensorManager does. */
    private static int feed(StepDetector detector, double amplitude, int seconds) {
        return feed(detector, amplitude, seconds, 2);
    }

    private static int feed(StepDetector detector, double amplitude, int seconds, double stepsPerSecond) {
        long start = SystemClock.uptimeMillis();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        int steps = 0;
        for (int i = 0; i < seconds * 50; i++) {
            // a walk: the magnitude swings around gravity once a step
            double g = 9.81 + amplitude * Math.sin(2 * Math.PI * stepsPerSecond * i / 50.0);
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp((start + i * 20L) * 1000000L).setValues(new float[] {0, 0, (float) g}).build();
            double z = -1 * (100 * g + 9.81F);
            detector.stepDetection(new double[] {-9.81F}, new double[] {-9.81F}, new double[] {z}, event);
            steps += detector.getNewSteps();
        }
        return steps;
    }

    @Test
    public void countsTheStepsOfAWalk() {
        StepDetector detector = new StepDetector();
        // 20 steps in 10 s, less those of the first second, which the detector ignores
        int steps = feed(detector, 4, 10);
        assertTrue("steps: " + steps, steps >= 17 && steps <= 19);
        // a brisk walk fills the step buffer; each step still counts once
        steps = feed(new StepDetector(), 4, 10, 3.5);
        assertTrue("brisk steps: " + steps, steps >= 30 && steps <= 33);
    }

    @Test
    public void countsNoStepsWhileThePhoneLiesStill() {
        StepDetector detector = new StepDetector();
        assertEquals(0, feed(detector, 0, 10));
    }
}
