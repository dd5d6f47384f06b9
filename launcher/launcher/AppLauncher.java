/*
 * Drives the app screen by screen under Robolectric. It brings up Relay and the DominionDevice
 * house, then builds SplashActivity. For each activity it shows the screen, advances the main
 * looper until the activity starts another of the app's own activities, and builds that one from
 * the captured intent. show renders each decor view to a numbered PNG and prints its texts through
 * printTexts. The loop ends when a screen starts nothing of the app within its wait, and the house
 * and relay are then stopped in the reverse order of starting.
 */
package launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.DominionDevice;
import standin.Relay;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone would: the launcher screen with the app's
 * manifest, resources and Application, with the stand-ins from stubs/ (the relay and the house's
 * thermostats) running on this machine. It lets time pass and follows each screen the app opens,
 * printing the texts shown and writing a PNG of each under target/launch/. Run it with
 * {@code mvn -B -q -Plaunch test}; it is no part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Both are started before the first activity is built, and both are stopped only after the
        // loop has ended.
        Relay.start();
        DominionDevice.startHouse();
        File out = new File("target/launch");
        out.mkdirs();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // n counts the screens from 1 and prefixes each PNG name, so the files sort in the order
        // they were shown.
        for (int n = 1; screen != null; n++) {
            show(screen, n, out);
            Intent next = null;
            // Waits at most 30 rounds of 100 ms of looper time, which is three seconds of app time
            // per screen. The short real sleep gives threads outside the main looper time to run
            // between rounds.
            for (int waited = 0; next == null && waited < 30; waited++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                // Takes the oldest intent this activity started off the shadow's queue, so each
                // started intent is seen only once.
                next = shadowOf(screen).getNextStartedActivity();
                // An implicit intent has no component and so names no class to build; it is
                // printed and dropped, and the wait goes on.
                if (next != null && next.getComponent() == null) {
                    // not a screen of the app (the system's permission request, a browser, ...)
                    System.out.println("   (asks the system: " + next.getAction() + ")");
                    next = null;
                }
            }
            // Loads the class named by the intent and builds it with that same intent, so its
            // extras reach the new activity. A null next ends the loop.
            screen = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        DominionDevice.stopHouse();
        Relay.stop();
    }

    private static void show(Activity screen, int n, File out) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("== screen " + n + ": " + screen.getClass().getSimpleName());
        printTexts(root);
        // Bitmap.createBitmap rejects a zero width or height, so the decor view must already be
        // laid out, which setup() has done.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(out, n + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   (" + png + ")");
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, so hidden
        // texts are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews as well, so their labels print too; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
