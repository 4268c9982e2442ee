/*
 * Turns sensor events into an ActivityInfo screen-orientation value and keeps the latest readings
 * in static fields across calls. Once both accelerometer and magnetic readings exist, pitch and
 * roll come from the rotation matrix and go through orientationFromAngles. While only
 * accelerometer data exists, smoothed y and z accelerations decide the result. Callers pass in
 * each event together with the orientation last returned. The result is 0 before any accelerometer
 * event arrives or when the rotation matrix cannot be computed.
 */
package com.ralnobex.utils;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class OrientationUtils {

    private static float[] accelValues;
    private static float[] magneticValues;
    private static float[] pitchHistory = new float[3];
    private static float[] rollHistory = new float[3];

    private static int windowSize = 3;

    /**
     * Moving average over the last windowSize samples: it shifts the history left while summing
     * the kept entries, then stores newValue last. With history {0, 0, 0} and newValue 9 it
     * returns 3, so the first two results are pulled toward zero.
     */
    private static float smoothValue(float newValue, float[] historyArr) {
        float history = 0;
        for (int i=1; i<windowSize; i++) {
            historyArr[i-1] = historyArr[i];
            history += (float)historyArr[i];
        }
        historyArr[windowSize-1] = newValue;
        return ((float)newValue + history) / (float)windowSize;
    }

    private static int orientationFromAngles(float pitch, float roll, int prevOrientation) {

        // Hysteresis: once the screen is landscape, it stays landscape while roll is within ±30°,
        // and only the sign of pitch picks the side. For example, pitch 10 and roll 5 give reverse
        // landscape here, but give 3 when the previous value was portrait.
        if (prevOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || prevOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            if (roll > -30 && roll < 30) {
                if (pitch > 0) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
            }
        }

        if (Math.abs(pitch) < 30) {
            if (pitch > 0) {
                return 3;
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            if (pitch > 0) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
        }
    }

    public static int computeOrientation(SensorEvent event, int prevOrientation) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelValues = event.values;
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magneticValues = event.values;

        if (accelValues != null && magneticValues != null) {

            float[] R = new float[9];
            float[] I = new float[9];

            boolean success = SensorManager.getRotationMatrix(R, I, accelValues, magneticValues);
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                long pitch = Math.round(Math.toDegrees(orientation[1]));
                long roll = Math.round(Math.toDegrees(orientation[2]));
                return orientationFromAngles(pitch, roll, prevOrientation);
            } else {
                return 0;
            }

        } else if (accelValues != null) {

            // Only accelerometer events reach this branch, because a magnetic event would have
            // filled magneticValues, so event.values holds accelerations.
            float filteredPitch = smoothValue(event.values[1], pitchHistory);
            float filteredRoll = smoothValue(event.values[2], rollHistory);

            // tilted sideways, keep the previous orientation
            if (filteredRoll < -4 || filteredRoll > 4) {
                return prevOrientation;
            }

            // purely vertical (not landscape)
            if (filteredPitch > -6.5 && filteredPitch < 6.5) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            // purely horizontal (not portrait)
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
        } else {
            return 0;
        }
    }

}
