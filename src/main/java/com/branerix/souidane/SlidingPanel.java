/*
 * Makes a LinearLayout that fades itself out when hide() is called and then collapses to GONE. The
 * constructor reads the duration attribute, loads the fade animation with that duration and
 * attaches a listener that hides the view when the fade ends. The hidden flag survives state save
 * and restore as an int, so a panel restored after hiding goes straight to GONE without replaying
 * the fade.
 */
package com.branerix.souidane;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int      duration = 300;
	private boolean  hidden   = false;
	private Animation fadeAnimation = null;
	
	/**
	 * The visibility change waits for the animation end, so the panel keeps its space in the
	 * layout while it fades.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
  	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs , R.styleable.SlidingPanel,0,0);
		// Falls back to 300 ms when the layout gives no duration, matching the field's initial
		// value.
		this.duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(this.duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	public void hide() {
		// The flag is set before the fade starts, so state saved mid-fade already records the
		// panel as hidden.
		this.hidden = true;
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.state = this.hidden ? 1 : 0;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast holds only for a Parcelable produced by onSaveInstanceState of this class.
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		this.hidden = ss.state == 1;
		if (this.hidden)
			setVisibility(View.GONE);
	}
	
	/**
	 * Holds the hidden flag as 1 (hidden) or 0 (shown) next to the superclass view state.
	 */
	static class SavedState extends BaseSavedState {
		int state; 

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Must read in the same order writeToParcel writes: superclass state first, then the
			// int.
			this.state = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.state);
		}

      	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
	
		};
	}

}
