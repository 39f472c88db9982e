/*
 * Walks the app's start-up chain in Robolectric. Starting from the launcher intent, it creates
 * each activity and runs the main looper for two seconds of simulated time. It then follows
 * whatever activity that one started, stopping at the first activity that starts none. That last
 * screen's visible text is printed depth-first, and its decor view is drawn into a PNG under
 * target.
 */
package com.weldetra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone does: the manifest's launcher activity, then each activity that it
 * starts, and prints and draws the screen that it lands on. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = AppTestBase.open(intent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // getNextStartedActivity consumes the recorded intent, so each started activity is
            // followed once.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                View screen = activity.getWindow().getDecorView();
                System.out.println("Screen: " + activity.getClass().getSimpleName());
                printText(screen);
                // Sized to the laid-out decor view; NATIVE graphics mode is what lets drawing
                // produce real pixels here.
                Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(picture));
                try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture: target/start-screen.png");
            }
        }
    }

    private static void printText(View view) {
        // isShown is false for any view with a hidden ancestor, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // EditText is a TextView, so filled-in field values print too; empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
