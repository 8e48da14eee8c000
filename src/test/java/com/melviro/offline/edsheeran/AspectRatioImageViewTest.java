/*
 * Checks AspectRatioImageView's measuring under Robolectric. view() builds the view from an
 * attribute set with a fit mode and optional name-value pairs, and can give it a 100x50 bitmap, so
 * the ratio is 2:1. measure() returns the measured size as "WxH", so each expected value reads as
 * one string.
 */
package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A view as a layout inflates it, showing a 100x50 image. */
    private AspectRatioImageView view(String fit, boolean image, String... more) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (fit != null) {
            attrs.addAttribute(R.attr.fit, fit);
        }
        // more holds name, value pairs. Each name is looked up as an attr of the app package,
        // where an unknown name resolves to id 0.
        for (int i = 0; i < more.length; i += 2) {
            attrs.addAttribute(activity.getResources().getIdentifier(more[i], "attr", activity.getPackageName()), more[i + 1]);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        if (image) {
            view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        }
        return view;
    }

    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void fitWidthSetsHeightByTheRatio() {
        // Exact width 300 over the 2:1 image gives 300 / 2 = 150 high, inside the 1000 limit.
        assertEquals("300x150", measure(view("width", true), exactly(300), atMost(1000)));
    }

    @Test
    public void fitHeightSetsWidthByTheRatio() {
        // Exact height 100 gives 100 * 2 = 200 wide.
        assertEquals("200x100", measure(view("height", true), atMost(1000), exactly(100)));
    }

    @Test
    public void fitBothKeepsTheImageInsideBothBounds() {
        // 300 wide would need 150 high, over the 100 limit, so height decides: 100 high and 200
        // wide.
        assertEquals("200x100", measure(view("width|height", true), atMost(300), atMost(100)));
    }

    @Test
    public void withoutDrawableItMeasuresAsAnImageView() {
        // With no drawable there is no ratio, and an empty ImageView measures 0x0.
        assertEquals("0x0", measure(view("width|height", false), atMost(300), atMost(100)));
    }

    @Test
    public void targetedAncestorCapsTheSpaceAndAMissingOneIsIgnored() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.audio_download_notification);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        // targetView names the ancestor whose width is capped, and widthRatio gives the share of
        // that width.
        AspectRatioImageView view = view("width", true, "targetView", "@id/audio_download_notification", "widthRatio", "0.5");
        ancestor.addView(view);
        // 400 * 0.5 caps the width at 200, so the 100x50 image is 100 high
        assertEquals("300x100", measure(view, exactly(300), atMost(1000)));

        // In a window, with no ancestor of that id: the search ends at the window's root
        ancestor.removeView(view);
        activity.setContentView(view);
        // With the cap gone, exact width 300 gives the plain 2:1 result again.
        assertEquals("300x150", measure(view, exactly(300), atMost(1000)));
    }
}
