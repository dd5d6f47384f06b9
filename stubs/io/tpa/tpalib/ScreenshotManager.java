// Stand-in for the crash-report library's screenshots: a shake asks for screen capture, then the screen is drawn to a PNG and opened in FeedbackActivity.
package io.tpa.tpalib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.tpa.tpalib.crash.Constants;

public class ScreenshotManager implements SensorEventListener {
    /** A shake: over twice gravity, squared */
    private static final float SHAKE = 4 * SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH;

    private static final ScreenshotManager instance = new ScreenshotManager();

    private SensorManager sensors;
    /** The screen a shake captures */
    private Activity activity;
    /** A capture or a feedback screen is open */
    boolean busy;

    public static ScreenshotManager getInstance() {
        return instance;
    }

    void watch(Activity activity) {
        if (sensors != null) {
            sensors.unregisterListener(this);
        }
        this.activity = activity;
        sensors = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (!busy && !activity.isFinishing() && x * x + y * y + z * z > SHAKE) {
            busy = true;
            activity.startActivity(new Intent(activity, ScreenshotPermissionActivity.class));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * With the capture allowed, draws the watched screen to a PNG and opens it for feedback
     */
    public void onPermissionResult(Activity caller, int requestCode, int resultCode, Intent data) {
        busy = false;
        if (requestCode != ScreenshotPermissionActivity.REQUEST_MEDIA_PROJECTION_CAPTURE_CODE
                || resultCode != Activity.RESULT_OK) {
            return;
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                BitmapUtils.bitmapConfig);
        screen.draw(new Canvas(shot));
        File file = new File(caller.getCacheDir(), "screenshot.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.w(Constants.LOG_TAG, "Could not save the screenshot", e);
            return;
        }
        busy = true;
        caller.startActivity(new Intent(caller, FeedbackActivity.class).putExtra("screenshotPath", file.getPath()));
    }
}
