/*
 * An ImageView that tints its image with a color filter whose color is picked from a
 * ColorStateList for the view's current drawable state. The list comes from the tint XML attribute
 * at construction or from setTintList, and it is re-applied whenever the drawable state changes
 * and the list is stateful.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	// /////////////////////////////////////////////////////////////////////
	// INITIALIZATION
	// /////////////////////////////////////////////////////////////////////

	private ColorStateList tintList;
	/**
	 * Default blend mode; loadAttributes never sets a mode, so a tint read from XML is always
	 * applied with SRC_IN.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	// /////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	// /////////////////////////////////////////////////////////////////////

	public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		// A null list removes the filter entirely rather than keeping the last applied color.
		if(this.tintList != null) {
			// The fallback color 0 is used when no state in the list matches the current drawable
			// state.
			super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A list that is not stateful yields the same color in every state, so re-applying it
		// would change nothing.
		if(tintList != null && tintList.isStateful()) {
			updateTint();
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// /////////////////////////////////////////////////////////////////////

	private void updateTint() {
		if(tintList != null) {
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		if(context != null) {
			try {
				// defStyle is passed as the default style attribute, with no default style
				// resource.
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// The tint is either a color state list resource or a plain color
				int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource reference is resolved through AppCompatResources; an inline color is
				// read directly as a list. If the attribute is absent, the list stays null and
				// updateTint does nothing.
				tintList = id != 0 ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, id) : a.getColorStateList(R.styleable.TintableImageView_tint);
				a.recycle();
				// A missing resource lands in the catch below and leaves the view untinted.
				updateTint();
			} catch(Resources.NotFoundException ignored) {
			}
		}
	}
}
