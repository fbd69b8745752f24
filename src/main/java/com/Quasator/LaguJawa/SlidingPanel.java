/*
 * Extends LinearLayout so that an XML attribute sets an animation duration, with a fade animation
 * loaded at construction. A listener hides the panel once an animation it is attached to ends. A
 * nested saved state carries a visibility int through a Parcel.
 */
package com.Quasator.LaguJawa;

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
	private int animationDuration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the layout does not set the attribute.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// Recycling returns the array to the framework's pool, so every read must come before it.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {}
		
		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE takes the panel out of layout, so siblings reclaim its space once the fade
			// ends.
			setVisibility(View.GONE);
		}
		
		@Override
		public final void onAnimationRepeat(Animation animation) {}
	};
	
	static class SavedState extends BaseSavedState {
		int visibility;
		public static final Parcelable.Creator<SavedState> CREATOR
			= new Parcelable.Creator<SavedState>() {
				public SavedState createFromParcel(Parcel parcel) {
					return new SavedState(parcel);
				}
				
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
		
		/**
		 * Reads must mirror writeToParcel: the superclass state first, then the visibility int.
		 */
		private SavedState(Parcel parcel) {
			super(parcel);
			this.visibility = parcel.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(this.visibility);
		}
	}
}
