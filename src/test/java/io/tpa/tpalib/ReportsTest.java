/*
 * Robolectric tests of crash reporting, shake-to-feedback and session logging, each checking what
 * its own ReportServer received under a report kind. setUp points AppConfig at the server, swaps
 * in a swallowing default uncaught-exception handler and makes AsyncTask work run inline, so
 * uploads finish within the call that starts them. start acts as a process start by clearing
 * CrashManager's initialized flag and installing again, crash leaves a stored trace, and
 * shownDialog and click read and answer the dialog the app offers.
 */
package io.tpa.tpalib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.SplashActivity;
import com.obronex.devi.smartapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.tpa.server.ReportServer;
import io.tpa.tpalib.crash.CrashExceptionHandler;
import io.tpa.tpalib.crash.CrashManager;
import io.tpa.tpalib.crash.CrashMode;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Swallows what crash throws, so nothing is printed or passed to the JVM's handler; the
     * disabled-mode test checks it stays the default.
     */
    private final Thread.UncaughtExceptionHandler quiet = (thread, e) -> { };
    private Thread.UncaughtExceptionHandler jvmHandler;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer(0);
        AppConfig.setServer(server.getUrl());
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(quiet);
        // AsyncTask work now runs at once on the calling thread, so most reports can be taken with
        // a timeout of 0.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        server.stop();
    }

    /** The app's start, as in a new process */
    private static void start(CrashMode mode) throws Exception {
        AppConfig.setCrashMode(mode);
        // The private static flag keeps its value across starts in one JVM; setting it false by
        // reflection lets install run again as in a new process.
        Field initialized = CrashManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        CrashManager.install(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * Thrown on its own thread so it reaches the default uncaught handler; join returns only after
     * that handler has run, so the trace is stored first.
     */
    private static void crash() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
    }

    /** Runs the main looper until done holds */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fails inside the loop after 500 tries of idle plus 10 ms, about 5 seconds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static AlertDialog shownDialog() {
        // Idling first lets a dialog posted to the main looper appear; null means none was shown.
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        shownDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void crashIsStoredThenOfferedAtNextStartAndSent() throws Exception {
        start(CrashMode.ALWAYS_ASK);
        crash();
        assertEquals(1, CrashManager.getStackTraces().length);

        start(CrashMode.ALWAYS_ASK);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen shows no offer; it comes on the first-use screen.
        assertNull(shownDialog());
        Robolectric.buildActivity(FirstUseActivity.class).setup();
        click(AlertDialog.BUTTON_POSITIVE);

        // Waits up to 5 seconds for the upload, then for the sent trace to be deleted.
        assertTrue(new String(server.take("crash", 5000).body).contains("IllegalStateException: boom"));
        await(() -> !CrashManager.hasStackTraces());
    }

    @Test
    public void declinedCrashIsDeletedUnsent() throws Exception {
        start(CrashMode.ALWAYS_ASK);
        crash();
        Robolectric.buildActivity(Activity.class).setup();
        // Declining deletes the trace; take with 0 does not wait, so null means nothing had been
        // sent.
        click(AlertDialog.BUTTON_NEGATIVE);

        assertFalse(CrashManager.hasStackTraces());
        assertNull(server.take("crash", 0));
    }

    @Test
    public void silentModeSendsWithoutAsking() throws Exception {
        start(CrashMode.SILENT);
        crash();
        // Silent mode sends at the first screen start, with no dialog.
        Robolectric.buildActivity(Activity.class).setup();

        assertNull(shownDialog());
        assertNotNull(server.take("crash", 0));
    }

    @Test
    public void disabledModeRecordsNoCrashAndDeletesOldOnesUnsent() throws Exception {
        start(CrashMode.DISABLED);
        // Disabled mode installs no handler of its own: the test's quiet handler is still the
        // default.
        assertSame(quiet, Thread.getDefaultUncaughtExceptionHandler());
        // Stores a trace directly, as a leftover from an earlier run, which the next screen start
        // must delete unsent.
        new CrashExceptionHandler(null).uncaughtException(Thread.currentThread(), new Exception("earlier"));

        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(getMainLooper()).idle();
        assertFalse(CrashManager.hasStackTraces());
        assertNull(server.take("crash", 0));
    }

    @Test
    public void shakeOpensTheScreenshotWhichIsDrawnOnAndSent() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        // An acceleration of (30, 0, 9) has a magnitude of about 31.3, roughly three times
        // gravity's 9.8, which the test expects to count as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30, 0, 9}).build());

        // The shake starts ScreenshotPermissionActivity; it asks for a result, which the test
        // grants with RESULT_OK and an empty Intent before it starts FeedbackActivity.
        Activity permission = Robolectric.buildActivity(ScreenshotPermissionActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(permission).receiveResult(shadowOf(permission).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(permission).getNextStartedActivity()).setup().get();
        View drawing = feedback.findViewById(R.id.drawingImageView);
        // Down at (10, 10), then move and up at (60, 80), 10 ms apart: one stroke drawn on the
        // screenshot.
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 80, 0));
        feedback.findViewById(R.id.save).performClick();

        byte[] png = server.take("feedback", 5000).body;
        // The sent PNG must be as wide as the first-use screen's decor view, and the feedback
        // screen must close after saving.
        assertEquals(screen.getWindow().getDecorView().getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void logLinesAreForwardedInTheSession() throws Exception {
        start(CrashMode.ALWAYS_ASK);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        io.tpa.tpalib.c.g.a("LOGCAT", "a logcat line");
        io.tpa.tpalib.crash.g.b("NetworkLogger", "a network line");
        // Finishing and pausing the only screen ends the session, so a sessionEnd entry must
        // follow in the log.
        screen.get().finish();
        screen.pause();

        StringBuilder log = new StringBuilder();
        // Collects log bodies, waiting up to 5 seconds for each, until sessionEnd has arrived or a
        // wait comes back empty.
        for (ReportServer.Report report; !log.toString().contains("sessionEnd")
                && (report = server.take("log", 5000)) != null; ) {
            log.append(new String(report.body));
        }
        assertTrue(log.toString().contains("\"session\""));
        // the session start names the session its log lines are sent in
        Matcher session = Pattern.compile("\"session\":\\{\"sessionId\":\"([^\"]+)\"").matcher(log);
        assertTrue(session.find());
        // If the session start holds "sessionId":"s1", an entry beginning {"sessionId":"s1","time"
        // must follow, tying the log lines to that session.
        assertTrue(log.toString().contains("{\"sessionId\":\"" + session.group(1) + "\",\"time\""));
        assertTrue(log.toString().contains("\"tag\":\"LOGCAT\",\"message\":\"a logcat line\""));
        assertTrue(log.toString().contains("\"message\":\"a network line\""));
        assertTrue(log.toString().contains("sessionEnd"));
    }
}
