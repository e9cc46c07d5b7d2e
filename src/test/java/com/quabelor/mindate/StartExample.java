/*
 * start() builds each activity, pumps the main looper until that activity starts another, and
 * hands it to show(), which prints what collect() finds and draws the decor view to a PNG. Only
 * the newest activity is followed; earlier ones stay built.
 */
package com.quabelor.mindate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabelor.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: does the host's part. It starts the backend replacement, points HTTP at it, launches the
 * manifest's LAUNCHER activity as Android would, lets the main looper run, follows the activities it starts, and
 * prints each screen it reaches (activity name and visible texts), saving a PNG of it under target/screens/.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Java's HttpURLConnection honours these two properties, so plain-HTTP calls go to the
        // local server whatever host they name; https is not covered by them.
        BackendServer server = BackendServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            // Returns null when the manifest has no launcher activity, and the next line then
            // throws; the finally still stops the server.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() runs create, start, postCreate, resume and visible, so the first screen is
            // laid out before the wait begins.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            new File("target/screens").mkdirs();
            for (int screen = 1; activity != null && screen <= 10; screen++) {
                Intent next = null;
                for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
                    // Runs what falls due in the next 100 ms of looper time, while the 20 ms sleep
                    // lets background threads post their results; an activity that starts the next
                    // one after a 2 s delay is caught after about 20 rounds.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    Thread.sleep(20);
                    // getNextStartedActivity takes the intent off the queue, so only the first
                    // activity started is followed.
                    next = shadowOf(activity).getNextStartedActivity();
                }
                show(screen, activity);
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen " + screen + ": " + name + " " + texts);
        // createBitmap rejects a side of 0, which a view that was never laid out has, so each side
        // is raised to at least 1.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screens/" + screen + "-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false if this view or any ancestor is not visible or not attached, so a
        // hidden branch is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
