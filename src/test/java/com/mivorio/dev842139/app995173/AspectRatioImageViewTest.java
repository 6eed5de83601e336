/*
 * Robolectric tests of how AspectRatioImageView measures itself, configured only through
 * attributes built in code: fit, widthRatio and limitingAncestor. view gives each view a 200x100
 * ShapeDrawable, a 2:1 ratio, and measure applies EXACTLY specs and reads back the measured size.
 * Each assertion therefore states the size the view picks for given bounds.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sizes measured for a 200x100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Built but not set up, which is enough to serve as the Context for constructing views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(String fit, String widthRatio, boolean limited) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (fit != null) {
            attrs.addAttribute(R.attr.fit, fit);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        if (limited) {
            // Names the ancestor by id; the test that needs a cap gives a FrameLayout that id.
            attrs.addAttribute(R.attr.limitingAncestor, "@id/contentAdLayout");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void fitsWidthHeightOrBothToTheDrawable() {
        // Fitting the width keeps 300 wide and expects 300/2 = 150 tall; fitting the height keeps
        // 150 tall and expects 150×2 = 300 wide.
        assertEquals(150, measure(view("width", null, false), 300, 500)[1]);
        assertEquals(300, measure(view("height", null, false), 500, 150)[0]);
        // Fitting both inside 400x300 keeps the 2:1 ratio: 400 wide needs 200 tall, which fits
        // under 300.
        int[] both = measure(view("width|height", null, false), 400, 300);
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);
        // Without fit, the EXACTLY specs are taken as given.
        int[] neither = measure(view(null, null, false), 400, 300);
        assertEquals(400, neither[0]);
        assertEquals(300, neither[1]);
    }

    @Test
    public void ancestorCapsTheBoxOnlyWithARatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        // The expected 200x100 is 0.2 of the ancestor's 1000 px width, with the height at the
        // drawable's 2:1 ratio.
        AspectRatioImageView capped = view("width|height", "0.2", true);
        ancestor.addView(capped);
        int[] size = measure(capped, 400, 300);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // No widthRatio, and a parent without the contentAdLayout id: the width stays at the full
        // 400.
        AspectRatioImageView uncapped = view("width|height", null, true);
        new FrameLayout(activity).addView(uncapped);
        assertEquals(400, measure(uncapped, 400, 300)[0]);

        // The ratio is set, but no ancestor in the activity's content carries the id, so nothing
        // caps the 400 width.
        AspectRatioImageView noAncestor = view("width|height", "0.2", true);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(noAncestor);
        assertEquals(400, measure(noAncestor, 400, 300)[0]);
    }
}
