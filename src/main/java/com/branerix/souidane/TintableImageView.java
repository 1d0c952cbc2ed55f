/*
 * Tints an ImageView's drawable with a colour filter taken from a ColorStateList, which comes
 * either from the tint attribute or from setTint. The blend mode defaults to SRC_IN. For stateful
 * lists the filter is reapplied whenever the drawable state changes, so pressed or selected states
 * can change the colour.
 */
package com.branerix.souidane;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		loadTintAttributes(context, attrs, defStyle);
	}

	private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyle)
	{
		try  {
			if (context != null)
			{
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes (context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A resource id goes through AppCompatResources so colour selector resources
				// resolve. With no id, the value is read as a direct colour, which yields null
				// when the attribute is absent.
				final int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (id != 0) {
					tintList = AppCompatResources.getColorStateList(context, id);
				} else {
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();
				applyTint();
			}
		}
		catch (final Resources.NotFoundException exc)
		{}
	}

	private void applyTint()
	{
		if (tintList != null)
		{
			// Picks the colour for the current drawable state, falling back to 0 when no state
			// matches.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	public final void setTint(final ColorStateList tintList, final PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;
		// A null list clears any filter, while a non-null list applies it and forces a redraw.
		if (tintList != null)
		{
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list always gives the same colour, so there is nothing to reapply.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
