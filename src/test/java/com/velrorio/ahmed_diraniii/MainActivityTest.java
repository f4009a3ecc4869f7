/*
 * Checks that each launcher row opens one of the expected screens and that the row's text equals
 * that screen's title string. It also checks that Up from a screen goes back to the launcher and
 * finishes the screen.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsEveryAudioScreenAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The list is taken as the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        TreeSet<String> opened = new TreeSet<String>();
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            // getNextStartedActivity takes each started intent off the queue, so each click is
            // read on its own.
            ComponentName screen = shadowOf(launcher).getNextStartedActivity().getComponent();
            String name = screen.getClassName().replace("com.velrorio.ahmed_diraniii.", "");
            opened.add(name);
            // Looks up the string resource named after the class, for example
            // Audio514613_activity_title, and compares it with the row text.
            int title = launcher.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName());
            assertEquals(launcher.getString(title), list.getItemAtPosition(i));
        }
        TreeSet<String> screens = new TreeSet<String>();
        // These are the expected screens. Comparing TreeSets ignores the list order, but a missing
        // or extra screen still fails the test.
        for (String id : "00 01 02 03 05 06 08 09 10 11 12 13 15 17 18 19 20".split(" ")) {
            screens.add("Audio5146" + id);
        }
        assertEquals(screens, opened);
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        // connectScreenBindings is called before the screen is created.
        new ServiceHost().connectScreenBindings();
        Audio514613 screen = Robolectric.setupActivity(Audio514613.class);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
