/*
 * An ImageView that resizes itself while being measured so that its drawable keeps its aspect
 * ratio, fitting the width, the height or both, as the fit attribute selects. The constructor
 * reads the fit bits, an optional ancestor view id and two ratios from styled attributes.
 * onMeasure first narrows the available content space to a fraction of that ancestor's size, then
 * scales the drawable's intrinsic size into that space. Padding is subtracted before scaling and
 * added back into the exact measure specs passed to ImageView.onMeasure.
 */
package com.melviro.offline.edsheeran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int targetViewId;
	/**
	 * Fraction of the target ancestor's width that this view may use; when both ratios are 1.0,
	 * onMeasure skips the ancestor search entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// A defStyle of 0 means no default style attribute is applied.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit set: bit 1 fits width, bit 2 fits height, so a value of 3 fits both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// NO_ID means no ancestor is targeted, which turns off the cap below.
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalBuffer = getPaddingLeft() + getPaddingRight();
		int verticalBuffer = getPaddingTop() + getPaddingBottom();
		// Content space is the spec size minus padding; it can go negative when padding exceeds
		// the offered size.
		double maxAdjustedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalBuffer;
		double maxAdjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalBuffer;

		// Limit the available size to a fraction of an ancestor view's size
		if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View target = null;
			ViewParent viewParent = getParent();
			// The window's root parent is not a View, so the search ends there.
			while (viewParent instanceof View) {
				target = (View) viewParent;
				if (target.getId() == targetViewId) {
					ViewGroup.LayoutParams lp = target.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative and fall back to the measured width. Example:
						// target 1000 px, widthRatio 0.5, padding 20 gives a cap of 480.
						int targetWidth = lp.width > 0 ? lp.width : target.getMeasuredWidth();
						double relativeMaxWidth = targetWidth * widthRatio - horizontalBuffer;

						int targetHeight;
						double relativeMaxHeight;
						if (lp.height > 0) {
							targetHeight = lp.height;
							relativeMaxHeight = targetHeight * heightRatio - verticalBuffer;
						} else {
							targetHeight = target.getMeasuredHeight();
							relativeMaxHeight = targetHeight * heightRatio - verticalBuffer;
						}

						// A target not yet measured yields a cap of zero or less, which is
						// ignored, and the cap only ever shrinks the space.
						if (relativeMaxWidth > 0 && maxAdjustedWidth > relativeMaxWidth) {
							maxAdjustedWidth = relativeMaxWidth;
						}

						if (relativeMaxHeight > 0 && maxAdjustedHeight > relativeMaxHeight) {
							maxAdjustedHeight = relativeMaxHeight;
						}
					}
					// The search stops at the first ancestor whose id matches, even when it has no
					// layout params.
					break;
				}
				viewParent = viewParent.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Both axes are scaled by the smaller factor so the image fits inside the
					// space. Example: space 400x300 with a 200x100 drawable gives scales 2 and 3,
					// so 2 is used and the result is 400x200; the added 0.5 rounds when the value
					// is cast to int.
					double widthScale = Math.abs(maxAdjustedWidth / intrinsicWidth);
					double heightScale = Math.abs(maxAdjustedHeight / intrinsicHeight);
					double scaleToUse = Math.min(widthScale, heightScale);
					double newWidth = intrinsicWidth * scaleToUse + 0.5;
					double newHeight = intrinsicHeight * scaleToUse + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) newWidth + horizontalBuffer, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) newHeight + verticalBuffer, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1 here, so they fall back to
					// ordinary ImageView measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The width spec passes through unchanged and the height is derived from it.
					// Example: 300 px of content width with a 200x100 drawable gives 0.5 + 150,
					// cast to 150.
					double boundedFinalHeight = 0.5 + maxAdjustedWidth * d.getIntrinsicHeight() / intrinsicWidth;
					int finalWidth = widthMeasureSpec;
					int finalHeight = MeasureSpec.makeMeasureSpec((int) boundedFinalHeight + verticalBuffer, MeasureSpec.EXACTLY);
					super.onMeasure(finalWidth, finalHeight);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					// This mirrors the width-fit case: the height spec is kept and the width
					// follows the drawable's ratio.
					double boundedFinalWidth = 0.5 + maxAdjustedHeight * d.getIntrinsicWidth() / intrinsicHeight;
					int finalWidth = MeasureSpec.makeMeasureSpec((int) boundedFinalWidth + horizontalBuffer, MeasureSpec.EXACTLY);
					int finalHeight = heightMeasureSpec;
					super.onMeasure(finalWidth, finalHeight);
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
