/*
 * Runs the app's launcher screen headless from a main method. It starts a BackendServer, puts its
 * URL in the happywe.backend system property, and then runs the nested Launch test through
 * JUnitCore so that Robolectric can host the activity. Launch builds ActLoginRegister on a fixed
 * 360 by 640 dp xhdpi screen with native graphics and lets the looper run. It then prints every
 * visible non-empty text and saves a PNG of the window. The property is set before the test runs,
 * so the server URL is already in place when the activity starts.
 */
package com.elvetec.happywe;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvetec.happywe.activities.ActLoginRegister;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.BackendServer;

/**
 * The start command (see README): starts the backend stand-in on this machine, points the app at
 * it and launches the launcher activity under Robolectric, the app's Android host. It prints the
 * texts the screen shows and writes a screenshot.
 */
public class StartApp {

    public static void main(String[] args) {
        BackendServer server = BackendServer.start();
        System.setProperty("happywe.backend", server.url());
        System.out.println("backend stand-in at " + server.url());
        // JUnitCore runs the class in this same JVM, so the system property set above is visible
        // to the code under test.
        Result result = JUnitCore.runClasses(Launch.class);
        // Failures are printed instead of thrown, so the server is still stopped below.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        // The exit status is 0 only when the launch test passed and 1 otherwise, which lets a
        // calling script tell the two apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        public void launch() throws Exception {
            ActivityController<ActLoginRegister> controller = Robolectric.buildActivity(ActLoginRegister.class).setup();
            // lets the background fade in, as it does a second after the start
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View root = controller.get().getWindow().getDecorView();
            System.out.println("screen: " + controller.get().getClass().getSimpleName());
            printTexts(root);
            // The decor view has its laid-out size here because setup() took the activity through
            // resume and the looper was idled. At 360 by 640 dp and xhdpi's density of 2, the
            // bitmap is 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The screenshots.dir system property overrides the output folder; without it, the
            // file goes to target/screenshots under the working directory.
            File png = new File(System.getProperty("screenshots.dir", "target/screenshots"), "start.png");
            // mkdirs creates any missing folders; its result is ignored, so a folder that already
            // exists is fine.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }

        private static void printTexts(View view) {
            // Skips views hidden on their own or through an ancestor, and views with no on-screen
            // area such as zero-sized ones, together with all their children.
            if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
            // Buttons and EditTexts are TextViews too, so their labels and contents are printed as
            // well; empty texts are left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
