/*
 * Turns accelerometer samples into nudge calls on the pinball library. Each sample is scaled to
 * units of g and subtracted from the previous one. The change is then rotated into screen axes and
 * divided by the elapsed time, giving a slope along the screen's vertical axis. When that slope
 * peaks, by changing sign or shrinking, a nudge is sent only if the peak is below -5 and 300 ms
 * have passed since the last peak. Previous sample, smoothed averages, last slope and last peak
 * time are kept in fields between calls.
 */
package se.valranor.pinball.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import se.valranor.pinball.common.PinballLib;

/**
 * Listens for accelerometer data and sends the appropriate nudges to the
 * pinball library.
 */
public final class DeviceMotionListener implements SensorEventListener {
    private PinballLib pinballLib;
    /** Keep track of orientation of screen for interpreting results */
    public int orientation;

    // Current screen rotation, estimated from the accelerometer on old API levels
    int rotation = Surface.ROTATION_0;

    /**
     * Moving averages used only to guess the rotation on API levels before FROYO.
     */
    float avgX = 0;
    float avgY = 0;
    float lastX = 0;
    float lastY = 0;
    float lastZ = 0;
    // 300ms between nudges to act as a simple limiter
    private long nudgeInterval = 300000000;
    long lastNudge;
    long lastAccFetch;
    float lastSlope1 = 0;
    float lastSlope2 = 0;
    boolean isNudging = false;
    boolean lastWasPush = false;

    private Display display;

    public DeviceMotionListener(Context context, PinballLib pinballLib) {
	this.pinballLib = pinballLib;
	WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	if (windowManager != null) {
	    display = windowManager.getDefaultDisplay();
	}
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
	if (pinballLib == null) {
	    return;
	}
	long now = System.nanoTime();
	// Seconds since the previous sample; on the first call lastAccFetch is 0, so the interval is
	// huge and the slope is near zero.
	float interval = (now - lastAccFetch) / 1000000000.0f;
	lastAccFetch = now;

	boolean too_soon = now - lastNudge < nudgeInterval;

	// Dividing by gravity makes a device lying flat read about 1 on z.
	float x = event.values[0] / SensorManager.GRAVITY_EARTH;
	float y = event.values[1] / SensorManager.GRAVITY_EARTH;
	float z = event.values[2] / SensorManager.GRAVITY_EARTH;
	avgX = 0.9f * avgX + 0.1f * x;
	avgY = 0.9f * avgY + 0.1f * y;
	float diffX = -(x - lastX);
	float diffY = -(y - lastY);
	float diffZ = z - lastZ;
	lastX = x;
	lastY = y;
	lastZ = z;

	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	    // Old API where Display.getRotation() is not available
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
		// Once set, ROTATION_270 stays until avgX rises above 0.5, which gives hysteresis between
		// the two landscape directions; ROTATION_180 works the same way with avgY.
		if (avgX < -0.5)
		    rotation = Surface.ROTATION_270;
		if (rotation != Surface.ROTATION_270 || avgX > 0.5)
		    rotation = Surface.ROTATION_90;
	    }
	    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
		if (avgY < -0.5)
		    rotation = Surface.ROTATION_180;
		if (rotation != Surface.ROTATION_180 || avgY > 0.5)
		    rotation = Surface.ROTATION_0;
	    }
	} else {
	    // Get display orientation when API supports it.
	    rotation = display.getRotation();
	}
	float x1 = 0, y1 = 0, z1 = diffZ;
	// Maps device axes onto screen axes, so in ROTATION_90 the screen's vertical change y1 comes
	// from the device's diffX.
	switch (rotation) {
	case Surface.ROTATION_0:
	    x1 = diffX;
	    y1 = diffY;
	    break;
	case Surface.ROTATION_90:
	    x1 = -diffY;
	    y1 = diffX;
	    break;
	case Surface.ROTATION_180:
	    x1 = -diffX;
	    y1 = -diffY;
	    break;
	case Surface.ROTATION_270:
	    x1 = diffY;
	    y1 = -diffX;
	    break;
	}
	// Determine if this is actually a nudge
	float slope1 = y1 / interval;
	// The vertical change must be larger than a third of each of the other two axes' changes.
	boolean dominant = Math.abs(y1) > Math.abs(x1 / 3.0f) && Math.abs(y1) > Math.abs(z1 / 3.0f);
	isNudging = Math.abs(slope1) > 5.0f && dominant;
	boolean isNudge = false;
	float valToUse = slope1;
	// A peak is found one sample late, so the previous slope is used; for example, slopes -8 then
	// -3 give a nudge strength of 8/30, about 0.27.
	if (Math.signum(slope1) != Math.signum(lastSlope1)) {
	    isNudge = true;
	    valToUse = lastSlope1;
	} else if (Math.abs(slope1) < Math.abs(lastSlope1)) {
	    isNudge = true;
	    valToUse = lastSlope1;
	}

	float valmax = valToUse;
	boolean nudgeProcessed = false;
	if (isNudge) {
	    if (Math.abs(valmax) > 5) {
		float x2 = 0;
		float y2 = Math.abs(valmax) / 30;
		// Any peak above 5 in size, positive or negative, restarts the 300 ms window, even when
		// nothing is sent.
		lastNudge = now;
		if (valmax < -5 && !too_soon) {
		    pinballLib.nudge(x2, y2);
		    nudgeProcessed = true;
		}
	    }
	}
	// After a sent nudge lastSlope1 keeps the peak, so the next sample is compared with it again
	// while too_soon blocks repeats.
	if (!nudgeProcessed) {
	    lastSlope2 = lastSlope1;
	    lastSlope1 = slope1;
	}
    }
}
