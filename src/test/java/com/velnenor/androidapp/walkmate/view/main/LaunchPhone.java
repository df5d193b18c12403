package com.velnenor.androidapp.walkmate.view.main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.velnenor.androidapp.walkmate.PhoneHost;
import com.velnenor.androidapp.walkmate.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the phone program as the home screen does and draws what it shows:
 * {@code mvn -q test -Dtest=LaunchPhone} writes target/launch-phone-1-guide.png (the first-run
 * guide) and target/launch-phone-2-steps.png (the step counter, after the user finished the guide).
 * Not named *Test, so a plain {@code mvn test} skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchPhone {

    /** Lays out the activity's window at screen size and writes it as a PNG under target/. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", name);
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    @Test
    public void launch() throws Exception {
        Intent launcher = PhoneHost.launchIntent();
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        PhoneHost.settle();
        System.out.println("launched " + cls.getName() + " -> " + screenshot(activity, "launch-phone-1-guide.png"));

        // the user goes through the guide's pages and finishes it
        for (int id : new int[] {R.id.btn_start, R.id.btn_continue_co2, R.id.btn_continue_wearables, R.id.btn_finish}) {
            activity.findViewById(id).performClick();
            PhoneHost.settle();
        }
        assertTrue(activity.findViewById(R.id.value_steps_count).isShown());
        System.out.println("guide finished -> " + screenshot(activity, "launch-phone-2-steps.png"));
    }
}
