/*
 * An ImageView that can size itself from its drawable's intrinsic aspect ratio. The constructor
 * reads fit flags, an optional ancestor id and two ratios from styled attributes. onMeasure may
 * first cap the content area to a fraction of that ancestor's size. Then, by the fit flags, it
 * swaps one or both measure specs for EXACTLY specs computed from the drawable before calling
 * ImageView's own measure. With no drawable, no fit flag or no usable intrinsic size, the incoming
 * specs pass through unchanged.
 */
package com.mivorio.dev842139.app995173;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	/**
	 * The multiplier is applied to the ancestor's size before padding is subtracted: a 0.5 ratio
	 * on an 800-pixel ancestor with 20 pixels of padding gives a 380-pixel cap.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The TypedArray reads this view's attributes through the given default style and must be
		// recycled once read, as at the end of the constructor.
		TypedArray extraAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The fit flags: 1 = fit width, 2 = fit height
		final int bitField = extraAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0);
		// A value of 3 sets both flags, which makes onMeasure scale the image to fit inside both
		// bounds.
		fitWidth = (bitField & 1) == 1;
		fitHeight = (bitField & 2) == 2;
		// With no ancestor id, the ancestor scan in onMeasure is skipped.
		parentId = extraAttrs.getResourceId(R.styleable.AspectRatioImageView_limitingAncestor, View.NO_ID);
		// If both ratios stay at 1.0, the ancestor limit is off even when an ancestor id is set.
		widthRatio = extraAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = extraAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		extraAttrs.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final boolean wrapWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST;
		final boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;
		final int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int padWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int padHeight = this.getPaddingTop() + this.getPaddingBottom();
		// The spec size is taken whatever the spec's mode, and padding is removed so later maths
		// works on the content area.
		final double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
		final double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;

		// Limit the size to the given ratio of the matching parent's size
		double width = maxWidth;
		double height = maxHeight;
		if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// The walk ends when a parent is not a View, so it stops at the view root.
			View scan = (View)this.getParent();
			while (scan != null) {
				if (scan.getId() == this.parentId) {
					ViewGroup.LayoutParams params = scan.getLayoutParams();
					if (params != null) {
						// A positive layout size is a fixed dimension; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead.
						double parentWidth = params.width > 0 ? params.width : scan.getMeasuredWidth();
						parentWidth = (parentWidth * this.widthRatio) - padWidth;
						double parentHeight = params.height > 0 ? params.height : scan.getMeasuredHeight();
						parentHeight = (parentHeight * this.heightRatio) - padHeight;
						// The cap only narrows: it applies when positive and smaller than the
						// spec-derived maximum.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							width = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							height = parentHeight;
						}
					}
					// The scan stops at the first ancestor with the id, even when it has no layout
					// params.
					break;
				}
				scan = scan.getParent() instanceof View ? (View)scan.getParent() : null;
			}
		}

		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			double calcWidth = width;
			double calcHeight = height;

			// If we have a fit-width or fit-height ...
			if (this.fitWidth && this.fitHeight) {
				// Maintain aspect ratio
				final double intWidth = drawable.getIntrinsicWidth();
				final double intHeight = drawable.getIntrinsicHeight();
				if (intWidth > 0 && intHeight > 0) {
					// The smaller ratio keeps both sides inside their bounds: bounds 300x300 and
					// intrinsic 200x100 give min(1.5, 3) = 1.5, so 300x150.
					final double scale = Math.min(Math.abs(width / intWidth), Math.abs(height / intHeight));
					calcWidth = (intWidth * scale);
					calcHeight = (intHeight * scale);

					// Fix up the spec's
					final int spacW = (int)(calcWidth + 0.5) + padWidth;
					final int specW = MeasureSpec.makeMeasureSpec(
						spacW, 
						MeasureSpec.EXACTLY
					);
					final int spacH = (int)(calcHeight + 0.5) + padHeight;
					final int specH = MeasureSpec.makeMeasureSpec(
						spacH, 
						MeasureSpec.EXACTLY
					);
					super.onMeasure(specW, specH);
				} else {
					// Drawables without an intrinsic size report -1, so no ratio can be taken.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fitWidth) {
				final double intWidth = drawable.getIntrinsicWidth();
				if (intWidth > 0) {
					final double intHeight = drawable.getIntrinsicHeight();
					// Height follows the intrinsic ratio: width 300 with intrinsic 200x100 gives
					// 150.
					calcHeight = width * intHeight / intWidth;

					// Fix up the spec
					final int spacH = (int)(calcHeight + 0.5) + padHeight;
					final int specH = MeasureSpec.makeMeasureSpec(
						spacH, 
						MeasureSpec.EXACTLY
					);
					// The width spec passes unchanged, so an ancestor cap on width only shapes the
					// computed height.
					super.onMeasure(widthMeasureSpec, specH);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fitHeight) {
				final double intHeight = drawable.getIntrinsicHeight();
				if (intHeight > 0) {
					final double intWidth = drawable.getIntrinsicWidth();
					// A height of 200 with intrinsic 100x50 gives a width of 400.
					calcWidth = height * intWidth / intHeight;

					// Fix up the spec's
					final int spacW = (int)(calcWidth + 0.5) + padWidth;
					final int specW = MeasureSpec.makeMeasureSpec(
						spacW, 
						MeasureSpec.EXACTLY
					);
					super.onMeasure(specW, heightMeasureSpec);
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
