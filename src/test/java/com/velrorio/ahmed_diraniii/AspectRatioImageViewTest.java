/*
 * Checks how AspectRatioImageView sizes itself from its adjustDimensions flags. Each test uses a
 * 200x100 bitmap, which has a 2:1 ratio, and measures the view with an exact 300x300 spec. Each
 * test builds the view from a Robolectric attribute set and compares the measured width and height
 * with values worked out from that ratio.
 */
package com.velrorio.ahmed_diraniii;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with the given adjustDimensions flags showing a 200x100 drawable, measured in 300x300. */
    private static AspectRatioImageView measured(String flags) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimensions, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Both dimensions get the same exact 300 px spec, so any difference between the tests
        // comes from the flags alone.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void widthFlagDerivesHeightFromTheRatio() {
        AspectRatioImageView view = measured("width");
        assertEquals(300, view.getMeasuredWidth());
        // The width stays at 300 and the height follows the 2:1 ratio: 300 * 100 / 200 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheImageInsideTheSpace() {
        AspectRatioImageView view = measured("width|height");
        assertEquals(300, view.getMeasuredWidth());
        // With both flags, the width-bound fit (300x150) is the one that stays within 300x300; a
        // height-bound fit would need 600 px of width.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightFlagDerivesWidthFromTheRatio() {
        AspectRatioImageView view = measured("height");
        assertEquals(300, view.getMeasuredHeight());
        // The height stays at 300 and the width follows the ratio: 300 * 200 / 100 = 600, which
        // goes past the 300 px given.
        assertEquals(600, view.getMeasuredWidth());
    }

    @Test
    public void aParentIdThatNoAncestorHasLeavesTheSpaceUncapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The parentViewId names an id that the activity's content never holds, and it is set
        // together with a widthRatio of 0.5.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimensions, "width")
                .addAttribute(R.attr.parentViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        activity.setContentView(view);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        // The expected size is the same as in the plain width case, so the 0.5 ratio leaves the
        // 300 px width unchanged.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
