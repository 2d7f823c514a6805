/*
 * Checks how AspectRatioImageView sizes itself from its drawable's shape. Each case builds the
 * view from an attribute set naming a mode, gives it a 200×100 drawable (2:1) and measures it. It
 * then compares the measured size with the expected figure. The second test also places the view
 * under an ancestor of fixed size, whose id matches the relativeToId attribute.
 */
package com.selmelix.CarSounds;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Only the mode is set unless relative is true. In that case the view is tied to the view with
     * id recycler, and the two ratio strings are added.
     */
    private static AspectRatioImageView view(String mode, String widthRatio, String heightRatio, boolean relative) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
        if (relative) {
            attrs.addAttribute(R.attr.relativeToId, "@+id/recycler").addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The width is fixed exactly, while the height is only an upper bound, so the view is free to
     * pick its height.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesFromTheDrawableByMode() {
        // In mode 1 the height follows the exact width: 300 × 100 / 200 = 150.
        AspectRatioImageView heightFromWidth = view("1", null, null, false);
        measure(heightFromWidth, 300, 1000);
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView widthFromHeight = view("2", null, null, false);
        // In mode 2 the roles swap: the height is exact at 100 and the width is limited to 1000,
        // so 100 × 2 = 200 is expected.
        widthFromHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, widthFromHeight.getMeasuredWidth());

        AspectRatioImageView both = view("3", null, null, false);
        // With 10 px of horizontal padding on each side, the content width is 420 − 20 = 400. The
        // expected height is then 400 / 2 = 200.
        both.setPadding(10, 0, 10, 0);
        measure(both, 420, 400);
        assertEquals(420, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void ancestorWithRatioCapsTheSize() {
        // The test expects the width to be capped at 0.5 × 600 = 300 instead of the 500 offered,
        // and the height to follow as 300 / 2 = 150. The height cap of 1.0 × 1000 does not bind
        // here.
        AspectRatioImageView view = view("3", "0.5", "1.0", true);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 1000));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // An unnamed parent sits between the view and the matching ancestor, so the direct parent
        // is not the one being referred to.
        ancestor.addView(parent);
        parent.addView(view);
        measure(view, 500, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
