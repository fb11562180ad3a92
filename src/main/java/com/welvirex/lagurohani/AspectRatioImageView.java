/*
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads the mode bits, the ratios and the ancestor id
 * from XML attributes once. onMeasure then shrinks the available width and height to the ancestor
 * fraction, derives the missing dimension from the drawable's intrinsic size, and hands exact
 * specs to ImageView's own measuring. With no drawable, no usable intrinsic size or no mode bit
 * set, measuring falls back to the incoming specs.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final double widthRatio;
	private final double heightRatio;
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Resource id of the ancestor to scale against; -1, the default, means none.
	 */
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectRatioMode is a bit set. Bit 1 fits the width and derives the height, bit 2 fits the
		// height and derives the width, and both together fit the image inside both bounds.
		this.useWidthRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		this.useHeightRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray comes from a shared pool and must be recycled once every value has been
		// read.
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		@SuppressWarnings("unused")
        int widthMode = MeasureSpec.getMode(widthSpec);
		@SuppressWarnings("unused")
        int heightMode = MeasureSpec.getMode(heightSpec);
		@SuppressWarnings("unused")
        int widthSize = MeasureSpec.getSize(widthSpec);
		@SuppressWarnings("unused")
        int heightSize = MeasureSpec.getSize(heightSpec);
		
		// Padding is taken off the available size here and added back to the final size, so the
		// ratios apply to the content area only.
		int xpad = (getPaddingLeft() + getPaddingRight());
		int ypad = (getPaddingTop() + getPaddingBottom());
		
		double maxWidth = MeasureSpec.getSize(widthSpec) - xpad;
		double maxHeight = MeasureSpec.getSize(heightSpec) - ypad; 
		
		// Limit the size to a fraction of the ancestor with the given id
		if (parentId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			View v = getParent() instanceof View ? (View) getParent() : null;
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					
					if (params != null) {
						double w, h;
						
						if (params.width > 0) {
							w = (params.width * widthRatio) - xpad;
						} else {
							w = (v.getMeasuredWidth() * widthRatio) - xpad;
						}
						
						if (params.height > 0) {
							h = (params.height * heightRatio) - ypad;
						} else {
							h = (v.getMeasuredHeight() * heightRatio) - ypad;
						}
						
						if (h > 0 && maxHeight > h) {
							maxHeight = h;
						}
						
						if (w > 0 && maxWidth > w) {
							maxWidth = w;
						}
					}
					break;
				}
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				if (w > 0 && h > 0) {
					// Example: a 200x100 drawable in a 300x300 space gives scale min(1.5, 3) =
					// 1.5, so 300x150 plus padding. abs keeps the scale non-negative if padding
					// exceeds the spec size, and +0.5 rounds to the nearest pixel.
					double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
					int finalWidth = (int) (w * scale + 0.5) + xpad;
					int finalHeight = (int) (h * scale + 0.5) + ypad;
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							finalHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (useWidthRatio) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				if (w > 0) {
					// Width keeps its incoming spec and height is fixed from it; for example,
					// maxWidth 300 with a 200x100 drawable gives 150 plus padding.
					double newH = ((maxWidth * h) / w) + 0.5;
					super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
							(int) newH + ypad, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (useHeightRatio) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				if (h > 0) {
					double newW = ((maxHeight * w) / h) + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) newW + xpad, MeasureSpec.EXACTLY), heightSpec);
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else {
				super.onMeasure(widthSpec, heightSpec);
			}
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
