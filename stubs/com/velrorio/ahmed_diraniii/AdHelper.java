// Stand-in for the ad service: the screens ask it to load a content ad into their ad layout and to refresh it
// when they come back. No ad service is built into this app, so both calls do nothing and the layout stays empty.
package com.velrorio.ahmed_diraniii;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
