/*
 * Smoke-runs the app under Robolectric. launch resolves the launcher activity from the package
 * manager, brings it up and lets AppHost deliver the services it starts. start then prints the
 * title, the visible list rows and the track and time labels, and draws the window's decor view
 * into a PNG file.
 */
package com.branerix.souidane;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: launches the manifest's launcher activity under Robolectric, prints what the
 * screen shows and saves it as target/screen.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Takes the first activity that answers MAIN/LAUNCHER in the app's own package, so it fails
     * with an index error if the manifest declares none. setup() runs the activity through create,
     * start and resume. settle() then hands over any service intents it started, and the final 100
     * ms idle runs work posted with a short delay.
     */
    static Activity launch(final AppHost host) throws Exception {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        final ResolveInfo info = host.app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(host.app, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(info.activityInfo.name);
        final Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Prints rather than asserts the screen contents. The only check is that the PNG encoding
     * succeeds.
     */
    @Test
    public void start() throws Exception {
        final Activity activity = launch(new AppHost());
        System.out.println("Title: " + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
        final RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Assumes that every visible row of the recycler holds a TextView with the id text1. Only
        // the rows currently laid out are printed.
        for (int n = 0; n < list.getChildCount(); n++)
            System.out.println("Row " + n + ": " + ((TextView)list.getChildAt(n).findViewById(android.R.id.text1)).getText());
        System.out.println("Track title: " + ((TextView)activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView)activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView)activity.findViewById(R.id.time_total)).getText());
        final View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the configured
        // 360x640 dp screen at xhdpi.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The output directory comes from the app.outputDir system property and defaults to
        // "target".
        final File out = new File(System.getProperty("app.outputDir", "target"), "screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Screen saved to " + out);
    }
}
