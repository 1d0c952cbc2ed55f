package com.branerix.souidane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally limited by an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Set from the layout's attributes and never changed afterwards; onMeasure reads them on every
	 * pass.
	 */
	private final int parentId;
	private final boolean ratioFromWidth;
	private final double widthRatio;
	private final boolean ratioFromHeight;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		this.ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_ratioAdjust, 0) & 1) == 1;
		// Bit 1 selects width-driven sizing and bit 2 height-driven sizing. With both bits set,
		// the image is fitted inside both limits.
		this.ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_ratioAdjust, 0) & 2) == 2;
		// -1 means no ancestor id was given, and the ancestor search in onMeasure is skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		// Both ratios default to 1.0. When both stay at 1.0 the ancestor limit is ignored even if
		// an id is set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0F);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0F);
		a.recycle();
	}

	/*
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// this is horizontal padding:
		int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();

		// this is vertical padding:
		int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		//if a parent view is set and an ratio is not one, then that's the limit:
		if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent viewParent = this.getParent();
			while (viewParent instanceof View) {
				View parentView = (View) viewParent;
				if (parentView.getId() == this.parentId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// A fixed layout size takes priority over the measured size. For example,
						// an ancestor 400 px wide with ratio 0.5 and 20 px of padding gives
						// 400*0.5-20 = 180.
						double pMaxWidth = (lp.width > 0 ? lp.width : parentView.getMeasuredWidth()) * this.widthRatio - paddingHorizontal;
						double pMaxHeight = (lp.height > 0 ? lp.height : parentView.getMeasuredHeight()) * this.heightRatio - paddingVertical;
						// The ancestor can only tighten the limit. A result of zero or less is
						// ignored.
						maxWidth = (pMaxWidth > 0.0 && maxWidth > pMaxWidth) ? pMaxWidth : maxWidth;
						maxHeight = (pMaxHeight > 0.0 && maxHeight > pMaxHeight) ? pMaxHeight : maxHeight;
					}
					// The search stops at the first ancestor with the id. If none matches, the
					// loop ends at the root with no change.
					break;
				} else {
					viewParent = parentView.getParent();
				}
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			// we will assume that the drawable is an image:
			// set the width and height to the original width and height:
			double width = drawable.getIntrinsicWidth();
			double height = drawable.getIntrinsicHeight();
			//but only if layout wants to resize according to the drawable:
			if (this.ratioFromWidth && this.ratioFromHeight) {
				if (width > 0.0 && height > 0.0) {
					// The image is scaled by the smaller factor so both sides fit and the aspect
					// ratio is kept. For example, a 200x100 drawable with a 300x300 limit gives
					// min(1.5, 3) = 1.5, so 300x150.
					double resize = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
					width = width * resize;
					height = height * resize;
					// Adding 0.5 rounds to the nearest pixel. Padding is added back because an
					// EXACTLY spec covers the whole view.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingVertical, MeasureSpec.EXACTLY)
					);
				} else {
					// Error in input, mis-configured? This is not a reason to crash:
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.ratioFromWidth) {
				if (width > 0.0) {
					// Height follows the available width and the width spec passes through
					// unchanged. For example, 200x100 at maxWidth 300 gives a height of 150.
					height = height * maxWidth / width;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingVertical, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.ratioFromHeight) {
				if (height > 0) {
					// Width follows the available height and the height spec passes through
					// unchanged.
					width = width * maxHeight / height;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingHorizontal,
									MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With neither flag set, the view measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
