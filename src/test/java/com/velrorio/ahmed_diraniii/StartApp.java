package com.velrorio.ahmed_diraniii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): starts the app's launcher from the manifest, opens the screen
 * named by -Dscreen (its title or class name), runs the services it starts, and saves what is shown as a PNG (-Dpng).
 * mvn test -Dtest=StartApp -Dscreen="Morning Tones" -Dpng=target/start.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = start(launch);
        String screen = System.getProperty("screen", "");
        if (screen.length() > 0) {
            ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            Activity launcher = shown;
            for (int i = 0; i < list.getCount() && shown == launcher; i++) {
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                if (screen.equals(list.getItemAtPosition(i)) || intent.getComponent().getClassName().endsWith("." + screen)) {
                    shown = start(intent);
                }
            }
            if (shown == launcher) {
                throw new IllegalArgumentException("No screen named " + screen);
            }
        }
        // Runs what the screen started (its playlist manager's LOAD or EXPAND), as the system would.
        new ServiceHost().settle();
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Showing " + shown.getClass().getName() + " (" + shown.getTitle() + "), saved " + png);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
