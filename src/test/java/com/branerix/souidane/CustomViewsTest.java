/*
 * Robolectric tests that build three custom views from AttributeSetBuilder attribute sets and
 * check how each measures, tints or hides. The aspect-ratio image view gets a 200 by 100 drawable,
 * so each expected size follows from a 2:1 ratio, the exact specs, padding and an optional limit
 * taken from a named ancestor. The tint view's color filter is checked as the pressed state
 * changes, and the sliding panel's fade and saved state are checked after a round trip through a
 * Parcel.
 */
package com.branerix.souidane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The drawable's intrinsic 200 by 100 size gives the 2:1 ratio that every measurement below
     * follows.
     */
    private AspectRatioImageView image(final AttributeSetBuilder attrs) {
        final AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static AttributeSetBuilder adjust(final String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.ratioAdjust, flags);
    }

    /**
     * Measures with the given specs and checks both resulting dimensions.
     */
    private static void assertMeasured(final View view, final int wSpec, final int hSpec, final int width, final int height) {
        view.measure(wSpec, hSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    private static int exactly(final int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        final int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // With a width of 300 fixed, height follows as 300 / 2 = 150; with a height of 150 fixed,
        // width follows as 150 × 2 = 300.
        assertMeasured(image(adjust("width")), exactly(300), free, 300, 150);
        assertMeasured(image(adjust("height")), free, exactly(150), 300, 150);
        // With both adjustable inside a 300 by 300 box, the height shrinks to 150 so the 2:1 ratio
        // holds.
        assertMeasured(image(adjust("width|height")), exactly(300), exactly(300), 300, 150);

        // Limited to half the size of the ancestor with id content: half of 400 caps the width at
        // 200, which leaves 180 inside 10 px padding on each side, a content height of 90, and 110
        // with padding.
        final AspectRatioImageView limited = image(adjust("width|height").addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.ratioWidth, "0.5").addAttribute(R.attr.ratioHeight, "0.5"));
        limited.setPadding(10, 10, 10, 10);
        final FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured in this test; only its layout params give the 400 px
        // size.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        final FrameLayout parent = new FrameLayout(context);
        parent.addView(limited);
        ancestor.addView(parent);
        assertMeasured(limited, exactly(300), exactly(300), 200, 110);

        // No ancestor in the activity has the recycler id, so the view measures as if unlimited,
        // 300 by 150.
        final AspectRatioImageView unmatched = image(adjust("width").addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.ratioWidth, "0.5"));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        assertMeasured(unmatched, exactly(300), free, 300, 150);
    }

    @Test
    public void tintableImageViewTintFollowsState() {
        final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        final TintableImageView view = new TintableImageView(context, attrs);
        view.setImageDrawable(new ShapeDrawable());
        // A plain tint color becomes a SRC_IN color filter.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        assertMeasured(view, exactly(48), exactly(48), 48, 48);

        // The pressed state maps to blue, and the empty state set matches everything else, here
        // green.
        final ColorStateList list = new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
                new int[] { Color.BLUE, Color.GREEN });
        view.setTint(list, PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        // Pressing the view refreshes the filter from the state list, keeping the mode passed to
        // setTint.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.MULTIPLY);
        assertNull(view.getColorFilter());
        view.setPressed(false);
        // After a null tint, state changes keep the filter cleared.
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutAndSavesItsState() {
        // The platform duration attribute sets the fade length to 500 ms.
        final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.duration, "500").build();
        final SlidingPanel panel = new SlidingPanel(context, attrs);
        assertMeasured(panel, exactly(100), exactly(50), 100, 50);
        panel.hide();
        final Animation fade = panel.getAnimation();
        assertEquals(500, fade.getDuration());
        final Transformation transformation = new Transformation();
        // At time 1000, the first frame, the panel is still visible; at 1500, the full 500 ms
        // later, the fade has ended and the panel is gone.
        fade.getTransformation(1000, transformation);
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1500, transformation);
        assertEquals(View.GONE, panel.getVisibility());

        // saveHierarchyState stores state under the view id and skips views with no id.
        panel.setId(1);
        final SparseArray<Parcelable> saved = new SparseArray<>();
        panel.saveHierarchyState(saved);
        // Writing and reading the saved state through a Parcel checks that SavedState keeps the
        // hidden flag.
        final Parcel parcel = Parcel.obtain();
        saved.get(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        saved.put(1, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        final SlidingPanel restored = new SlidingPanel(context, attrs);
        restored.setId(1);
        restored.restoreHierarchyState(saved);
        // A new panel with the same id comes back hidden from the restored state.
        assertEquals(View.GONE, restored.getVisibility());
    }
}
