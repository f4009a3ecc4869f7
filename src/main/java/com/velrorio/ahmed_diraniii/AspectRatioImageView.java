package com.velrorio.ahmed_diraniii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size one or both dimensions from the drawable's intrinsic aspect ratio. The
 * space it sizes against can first be capped to a fraction of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth, adjustHeight;
	private final int parentViewId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0) & 0x0001) == 0x0001;
		// Flag bit 1 turns on width adjusting and bit 2 height adjusting, so a value of 3 sets
		// both.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0) & 0x0002) == 0x0002;
		// NO_ID means no ancestor cap; the block in onMeasure is then skipped.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		double computedWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double computedHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The cap is skipped when both ratios are 1.0, so giving a parent id alone has no effect.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent ancestor = this.getParent();
			
			while (ancestor instanceof View) {
				View parentView = (View) ancestor;
				
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					
					if (lp != null) {
						// A positive explicit layout size is used first. MATCH_PARENT,
						// WRAP_CONTENT or 0 fall back to the ancestor's last measured size, which
						// can still be 0; a limit of 0 or less is then ignored. Example: a 400px
						// parent, widthRatio 0.5 and 20px horizontal padding give a width limit of
						// 180.
						double parentWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
						double widthLimit = (parentWidth * widthRatio) - hPadding;
						double heightLimit = ((lp.height > 0) 
										? lp.height
										: parentView.getMeasuredHeight()) * heightRatio - vPadding;

						// If we computed width and parent is not sized to content,
						// adjust width to be a percentage width of the parent.
						if (widthLimit > 0 && computedWidth > widthLimit) {
							// Limits only shrink the available space, never grow it.
							computedWidth = widthLimit;
						}
						if (heightLimit > 0 && computedHeight > heightLimit) {
							computedHeight = heightLimit;
						}
					}

					break;
				}

				ancestor = parentView.getParent();
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {
			// If we have a drawable and we need to adjust dimensions..
			if (adjustWidth && adjustHeight) {
				double intWidth = d.getIntrinsicWidth();
				double intHeight = d.getIntrinsicHeight();

				if (intWidth > 0 && intHeight > 0) {
					// Now figure what the scaling factor. We fit the image to be measured with some aspect ratio
					// But we do so without distorting the aspect ratio of the image
					// Take min of the scale factor calculated for each dimension independently:
					// Essentially, we want to make sure the entire image is viewable and fits. 
					// Image scaling should favor aspect ratio over filling the entire field. 
					// We minimize, to maximize the view of the image
					double widthScale = Math.abs(computedWidth/intWidth);
					double heightScale = Math.abs(computedHeight/intHeight);
					// Example: 300x200 of space and a 100x100 drawable give scales 3 and 2. The
					// minimum, 2, yields a 200x200 image that fits both ways.
					double scale = Math.min(widthScale, heightScale);

					// Scale the intrinsic dimensions in proportion to orig image aspect ratio
					intWidth *= scale;
					intHeight *= scale;

					// add in padding to final dimensions
					intWidth += hPadding;
					intHeight += vPadding;

					// Now, measure it..
					// NOTE: This supercedes any consideration of layout weight / aspect ratio in more complex layouts
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intWidth + 0.5), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(intHeight + 0.5), MeasureSpec.EXACTLY));
				} else {
					// No intrinsic dims, just call measure normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double intWidth = d.getIntrinsicWidth();
				
				if (intWidth > 0) {
					// Height follows width. Example: a computed width of 300 and a 200x100
					// drawable give a height of 150, plus vertical padding. The width spec is
					// passed on unchanged.
					double measuredHeight = computedWidth * d.getIntrinsicHeight() / intWidth;

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(measuredHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report 0 or -1, so they are measured
					// normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double intHeight = d.getIntrinsicHeight();

				if (intHeight > 0) {
					// Same as the width case with the roles swapped: the width is derived and the
					// height spec is passed through.
					double measuredWidth = computedHeight * d.getIntrinsicWidth() / intHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(measuredWidth + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
