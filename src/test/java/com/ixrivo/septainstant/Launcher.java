/*
 * Command-line entry point that runs one Robolectric test in place of a device. main sets a JVM
 * property, starts TransitServer on port 8765, runs Home through JUnitCore, prints failure traces,
 * stops the server and exits with 0 or 1. Home builds MainActivity and lets its background work
 * settle. It then prints every visible non-empty text in the view tree and renders the decor view
 * into target/home.png.
 */
package com.ixrivo.septainstant;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrivo.septainstant.main.activities.MainActivity;
import com.ixrivo.septainstant.standin.TransitServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from a command line, doing the host's part only: runs the stand-in servers, lets
 * Robolectric create SeptaApplication from the manifest and build MainActivity, prints what the home
 * screen shows and writes target/home.png.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        // Set only when the caller hasn't set it, so a -D value given on the command line wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        TransitServer.start(8765);
        Result result = JUnitCore.runClasses(Home.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        TransitServer.stop();
        // The exit status mirrors the test result, 0 for success and 1 for any failure, so a
        // calling script can tell them apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Home {
        @Test
        public void start() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A fixed one-second sleep gives background threads time to post their results before
            // the queued main-looper tasks are run. Work slower than that does not show up in the
            // output.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("=== home screen ===");
            dump(root);
            // createBitmap rejects a zero width or height, so the root must already have been
            // measured and laid out by setup().
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory. The target directory must
            // already exist, or FileOutputStream throws.
            File png = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }

        static void dump(View view) {
            // isShown() is false when this view or any ancestor is not visible, so a hidden
            // subtree is skipped as a whole.
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) System.out.println(text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i));
            }
        }
    }
}
