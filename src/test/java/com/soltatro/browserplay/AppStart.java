/*
 * Captures the app's first screen: it resolves whichever activity the manifest marks as launcher,
 * starts it under Robolectric with native graphics, then lays out and draws its window into a PNG.
 */
package com.soltatro.browserplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Launches the manifest's launcher activity under
 * Robolectric, lets it show its default screen and saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.soltatro.browserplay");
        // Resolving at run time means the screenshot follows any change of launcher activity in
        // the manifest.
        String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> type =
                (Class<? extends android.app.Activity>) Class.forName(launcher);
        android.app.Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();
        // Runs the work the activity posted to the main looper during setup, so the drawn screen
        // shows its settled state.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at exactly 800 by 1400 pixels to match the bitmap,
        // independent of the configured qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1400);
        Bitmap bitmap = Bitmap.createBitmap(800, 1400, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails when the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the start screen to target/start.png");
    }
}
