/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, with the fit flags choosing
 * whether width, height or both drive the measured size. The constructor reads the fit mask, an
 * optional ancestor id and two ratios from XML once. onMeasure finds the space inside padding and
 * may cap it by a fraction of that ancestor's size. It then passes EXACTLY specs derived from the
 * drawable to ImageView's own measuring. With no drawable, no fit flag or no usable intrinsic
 * size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    //  Bit flags of the first styled attribute
    private static final int FIT_WIDTH = 1;
    private static final int FIT_HEIGHT = 2;

    /**
     * Derived from the fit mask; with neither set, onMeasure behaves like a plain ImageView.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as a cap, both 1.0 by default; with both
     * at 1.0 the ancestor lookup is skipped even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values come from the XML attributes or defStyle; the array is recycled once all five
        // values are read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The fit attribute is a bit mask, so the value 3 sets both fitWidth and fitHeight.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & FIT_WIDTH)  == FIT_WIDTH;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & FIT_HEIGHT) == FIT_HEIGHT;
        // NO_ID means no ancestor cap. It is also the default when the attribute is unset.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
	    // Space left for the image inside padding; it can be zero or negative when the spec size
	    // is smaller than the padding.
	    double availableWidth = widthSize - hPadding;
	    double availableHeight = heightSize - vPadding;

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks ancestors nearest first and stops at the first one whose id matches.
            for (View parent = (View) getParent(); parent != null; parent = (View) parent.getParent()) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // Uses the ancestor's fixed layout size if positive, otherwise its last
                        // measured size, then scales by the ratio and removes this view's padding.
                        // Example: width 600, widthRatio 0.5, hPadding 20 gives 280.
                        double parentWidth = ((params.width > 0) ? params.width :  parent.getMeasuredWidth()) * widthRatio - hPadding;
                        double parentHeight = ((params.height > 0) ? params.height : parent.getMeasuredHeight()) * heightRatio - vPadding;
                        // The cap only narrows. A cap that is not positive is ignored, as with
                        // match_parent or wrap_content on an ancestor not yet measured.
                        if (parentWidth > 0 && availableWidth > parentWidth) {
                            availableWidth = parentWidth;
                        }
                        if (parentHeight > 0 && availableHeight > parentHeight) {
                            availableHeight = parentHeight;
                        }
                    }
                    break;
                }
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
	            double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
	            if (drawableWidth > 0 && drawableHeight > 0) {
		            //  Zoom by whichever factor is smallest so the drawable fits the available space.
		            //  An UNSPECIFIED axis, as in a scrolling parent, sets no limit: the other decides.
		            final double widthZoom = Math.abs(availableWidth / drawableWidth);
		            final double heightZoom = Math.abs(availableHeight / drawableHeight);
		            double zoomFactor = heightMode == MeasureSpec.UNSPECIFIED ? widthZoom
		                    : widthMode == MeasureSpec.UNSPECIFIED ? heightZoom : Math.min(widthZoom, heightZoom);
                    // Example: drawable 200x100 with 400x300 available gives widthZoom 2.0 and
                    // heightZoom 3.0, so zoom 2.0 and content 400x200 plus padding; adding 0.5
                    // before the int cast rounds to nearest.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)((drawableWidth * zoomFactor) + 0.5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((drawableHeight * zoomFactor) + 0.5) + vPadding, MeasureSpec.EXACTLY)
                    );
	            } else {
                    // Drawables without an intrinsic size report -1, so no ratio can be derived.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }

            } else if (fitWidth) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableWidth > 0) {
                    // Height follows the available width, e.g. 300 wide with a 200x100 drawable
                    // gives 150 plus vertical padding; the width spec is passed on unchanged.
                    final int h = (int)((availableWidth * drawableHeight / drawableWidth) + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight){
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Mirror of the width case, e.g. 150 high with a 200x100 drawable gives 300
                    // plus horizontal padding.
                    final int w = (int)((availableHeight * drawableWidth / drawableHeight) + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
