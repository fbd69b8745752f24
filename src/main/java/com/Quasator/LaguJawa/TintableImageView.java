/*
 * Draws an ImageView with a colour filter taken from a ColorStateList tint, which can be read from
 * XML attributes or set in code. The colour is picked for the current drawable state with the
 * chosen PorterDuff mode, SRC_IN by default, and is picked again whenever the state changes if the
 * list is stateful.
 */
package com.Quasator.LaguJawa;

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

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadTintAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
		if (tintList != null) {
			// Falls back to 0, a fully transparent colour, when no entry matches the current
			// state.
			int stateColor = tintList.getColorForState(getDrawableState(), 0);
			this.setColorFilter(stateColor, tintMode);
		}
	}
	
	private void loadTintAttributes(Context context, AttributeSet attributeSet, int defStyle) {
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
				
				try {
					int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
					// A resource reference is resolved through AppCompatResources so
					// color-state-list resources load. Otherwise the attribute is read as a plain
					// colour.
					if (resourceId != 0) {
						tintList = AppCompatResources.getColorStateList(context, resourceId);
					} else {
						tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
					}
				} finally {
					// Recycling in finally releases the array even if a lookup throws.
					a.recycle();
				}
				applyTint();
			}
		} catch (Resources.NotFoundException e) {}
	}
	
	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		
		// A null list removes any existing filter instead of applying one.
		if (tintList != null) {
			int stateColor = tintList.getColorForState(getDrawableState(), 0);
			super.setColorFilter(stateColor, tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists can change colour between states, so other lists are not reapplied.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
