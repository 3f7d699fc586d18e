/*
 * Launches whichever activity the manifest marks as the launcher under Robolectric, prints the
 * visible texts of its window and saves a drawing of that window as a PNG. printTexts walks the
 * view tree depth-first from the decor view. start builds the activity, prints its texts and then
 * draws the same root into a bitmap.
 */
package com.wellaria.trackerpro;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: opens the app as its launcher does, with the stand-ins running, prints
 * the texts on screen and writes target/start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a button or an edit field, is printed too, while empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        TestUtil.standIn();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // The class comes from the launch intent, so changing the launcher in the manifest changes
        // what this opens.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the window is laid out before its
        // size is read for the bitmap.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println(screen.getSimpleName() + " (" + activity.getApplication().getClass().getSimpleName() + "):");
        printTexts(root);

        // The bitmap takes the decor view's laid-out size. The qualifier's screen of 360 by 640 dp
        // is 720 by 1280 pixels at xhdpi's two pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
