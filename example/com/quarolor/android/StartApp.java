/*
 * Drives a full app start under Robolectric and saves an image of it. The local ApiServer answers
 * the app's calls, and the splash activity is run until it starts its next activity. That Intent
 * is then used to build MainActivity, whose window is drawn into a bitmap.
 */
package com.quarolor.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quarolor.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host would: the API stand-in on the port that api_url names, then
 * SplashScreenActivity, then the MainActivity it hands over to. The screen reached is rendered to
 * target/start.png, whose path is printed. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any activity, so the splash screen's first requests already find a server
        // listening.
        ApiServer server = ApiServer.start(18080);
        try {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            Intent next = null;
            // Runs up to 100 rounds, each sleeping 50 ms of real time so background threads can
            // answer, then running 100 ms of main-looper time. The loop ends as soon as the splash
            // has started an activity, after at most about 5 s of real time and 10 s of looper
            // time.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash).getNextStartedActivity();
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Gives MainActivity's own background calls real time to finish, then runs whatever
            // they posted to the main looper before drawing.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();

            View screen = main.getWindow().getDecorView();
            // Sized from the laid-out decor view; at xhdpi, with 2 px per dp, the 360dp width
            // gives 720 px.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Resolved against the working directory; the target directory must already exist or
            // FileOutputStream throws.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen reached (" + main.getClass().getSimpleName() + "): " + png.getAbsolutePath());
        } finally {
            // Runs even when the test fails, so the port is released.
            server.stop();
        }
    }
}
