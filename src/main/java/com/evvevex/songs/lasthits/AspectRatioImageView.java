/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, optionally inside a
 * fraction of the size of an enclosing reference view. The constructor reads the styled attributes
 * once into final fields. onMeasure first subtracts padding from the incoming specs and shrinks
 * that box to the reference ancestor's scaled size when one is found. It then turns the drawable
 * size chosen by the aspectAdjust bits into EXACTLY specs for ImageView's own measuring, and
 * passes the original specs through when there is no drawable or the needed intrinsic dimension is
 * not positive.
 */
package com.evvevex.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Multipliers for the reference view's width and height, defaulting to 1.0; when both stay at
	 * 1.0 the ancestor search is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 is the getResourceId default, meaning no reference view was configured.
	 */
	private final int referenceViewId;
	private final boolean adjustHeight;
	private final boolean adjustWidth;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit mask. Bit 1 lets the height follow the width, bit 2 lets the width
		// follow the height, and both together fit the drawable inside the available box.
		this.adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
		this.adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);
		this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		// Recycled once every value has been copied into fields, since the TypedArray must not be
		// used afterwards.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Can go negative when padding exceeds the spec size; the Math.abs in the fit branch keeps
		// the scale positive in that case.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the available size to a fraction of the enclosing reference view
		if ((referenceViewId != -1) && ((widthRatio != 1.0f) || (heightRatio != 1.0f))) {
			// Walks up from the parent and uses only the first ancestor whose id matches, then
			// stops.
			View v = (View) getParent();
			while (v != null) {
				if (v.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A positive layout width is an explicit size; MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so the measured width is used
						// instead. Example: width 400, ratio 0.5, padding 20 gives a limit of 180.
						double limitWidth = (params.width > 0) ? params.width : v.getMeasuredWidth();
						limitWidth *= widthRatio;
						limitWidth -= horizontalPadding;
						double limitHeight = (params.height > 0) ? params.height : v.getMeasuredHeight();
						limitHeight *= heightRatio;
						limitHeight -= verticalPadding;
						// Only a positive limit that is tighter than the spec size replaces it.
						if ((limitWidth > 0) && (maxWidth > limitWidth)) {
							maxWidth = limitWidth;
						}
						if ((limitHeight > 0)	&& (maxHeight > limitHeight)) {
							maxHeight = limitHeight;
						}
					}
					break;
				}
				v = (View) v.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if ((this.adjustHeight) && (this.adjustWidth)) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// The smaller ratio makes both sides fit: a 300x200 box with a 100x100
					// drawable gives min(3, 2) = 2, so 200x200 plus padding, with +0.5 rounding.
					double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (0.5f + drawableWidth * scale),MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(verticalPadding + (int) (0.5f + drawableHeight * scale),MeasureSpec.EXACTLY));
					return;
				}
			} else if (this.adjustHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// A 300-wide box with a 150x100 drawable gives 300 * 100 / 150 = 200; the
					// width spec is passed through unchanged.
					double height = maxWidth * drawableHeight / drawableWidth;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(verticalPadding + (int) (0.5f + height), MeasureSpec.EXACTLY));
					return;
				}
			} else if (this.adjustWidth) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					// Mirror of the height case: the height spec is kept and the width follows the
					// drawable's ratio.
					double width = maxHeight * drawableWidth / drawableHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (0.5f + width), MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}

			// Reached when a needed intrinsic dimension is not positive, such as a drawable with
			// no intrinsic size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
