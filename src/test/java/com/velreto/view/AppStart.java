/*
 * Starts the app the way a launcher would and records its first screen. StandInServer is started
 * by hand and the launcher activity is looked up through the package manager rather than named;
 * after the main looper has idled for a while, the decor view is laid out at 480 by 800, its
 * visible texts are printed depth first, and it is drawn to a PNG, which NATIVE graphics mode
 * fills with real pixels.
 */
package com.velreto.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.server.StandInServer;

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

/**
 * The app's start under Robolectric, its host here: starts the stand-in server, launches the
 * manifest's launcher activity, prints the texts on the screen and saves
 * target/screens/start.png. Run with
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // No StandIn rule here, so the server is stopped in finally even when a step fails.
        StandInServer server = StandInServer.start();
        try {
            // The launch intent comes from the manifest's MAIN/LAUNCHER entry, so a different
            // launcher activity needs no change here.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass throws ClassCastException if the component is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            final View root = activity.getWindow().getDecorView();
            // Let the first fetches from the server land.
            long settle = System.currentTimeMillis() + 1500;
            // The condition ignores the UI, so waitFor just idles the main looper for 1.5 s of
            // wall-clock time, running whatever background threads post.
            TestSupport.waitFor(() -> System.currentTimeMillis() > settle);
            // EXACTLY 480 by 800 fixes the size the texts and the picture come from, whatever
            // screen is emulated.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            List<String> texts = new ArrayList<String>();
            collectTexts(root, texts);
            System.out.println("Screen " + launcher.getSimpleName() + ":");
            for (String text : texts) {
                System.out.println("  " + text);
            }
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // Draws the laid-out tree onto a bitmap of the same size.
            root.draw(new Canvas(bitmap));
            File out = new File("target/screens/start.png");
            // Creates target/screens when it is missing.
            out.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            System.out.println("Saved " + out.getPath());
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, List<String> into) {
        // An invisible or gone view is skipped with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView counts, buttons and edit fields included, but empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children in index order, so texts print depth first in drawing order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), into);
            }
        }
    }
}
