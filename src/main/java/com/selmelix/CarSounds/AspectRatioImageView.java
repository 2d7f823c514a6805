/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio in onMeasure, in one
 * of four modes read from XML in the constructor: height from width, width from height, both, or
 * neither. Before sizing, it can shrink the space it works with to a fraction of an ancestor view
 * that it finds by id, walking up the parent chain. Each mode ends by passing exact measure specs
 * to ImageView's own onMeasure. When the drawable or its intrinsic size is missing, the incoming
 * specs are passed through unchanged.
 */
package com.selmelix.CarSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Height &/or Width will be constrained by Width &/or Height of the drawable, optionally limited by an ancestor View given via XML.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean		widthFromHeight;
	private final boolean		heightFromWidth;
	private final int			relativeToId;
	private final double		widthRatio;
	private final double		heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this (context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super (context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Is the height in proportion to width, width in proportion to height, both, or neither...
		final int aspectRatioMode = a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
		// Bit 0x01 sets height from width and bit 0x02 sets width from height, so mode 3 sets both
		// and mode 0 (the default) sets neither.
		this.heightFromWidth = (aspectRatioMode & 0x01) == 0x01;
		this.widthFromHeight = (aspectRatioMode & 0x02) == 0x02;
		// The default -1 means no ancestor limit, and onMeasure then skips the parent walk.
		this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToId, -1);
		
		// Both ratios default to 1.0, and the ancestor limit applies only when at least one of
		// them differs from 1.0.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// These are the content sizes without padding, and they may be cut down by the ancestor
		// limit below.
		double hDesiredWidth = widthSize - horizontalPadding;
		double hDesiredHeight = heightSize - verticalPadding;
		
		if ((relativeToId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// The topmost parent is not a View, so the walk stops there
			View ancestor = getParent() instanceof View ? (View) getParent() : null;
			
			while (ancestor != null) {
				// The walk ends at the first ancestor with a matching id, even when that ancestor
				// has no layout params.
				if (ancestor.getId() == relativeToId) {
					final ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					
					if (lp != null) {
						final double assignedWidth;
						final double assignedHeight;
						
						// A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so those fall back to the ancestor's last measured width.
						// Example: lp.width 400, widthRatio 0.5 and padding 20 give 180.
						if (lp.width > 0) {
							assignedWidth = (lp.width * widthRatio) - horizontalPadding;
						} else {
							assignedWidth = (ancestor.getMeasuredWidth() * widthRatio) - horizontalPadding;
						}
						
						if (lp.height > 0) {
							assignedHeight = (lp.height * heightRatio) - verticalPadding;
						} else {
							assignedHeight = (ancestor.getMeasuredHeight() * heightRatio) - verticalPadding;
						}
						
						// The limit can only shrink the desired size, never grow it, and a limit
						// of zero or less is ignored.
						if ((assignedHeight > 0) && (hDesiredHeight > assignedHeight)) hDesiredHeight = assignedHeight;
						
						if ((assignedWidth > 0) && (hDesiredWidth > assignedWidth)) hDesiredWidth = assignedWidth;
					}
					
					break;
				}
				
				ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
			}
		}
		
		final Drawable d = getDrawable();
		
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				final double iWidth = d.getIntrinsicWidth();
				final double iHeight = d.getIntrinsicHeight();
				
				if ((iWidth > 0) && (iHeight > 0)) {
					// The smaller scale factor makes the image fit both ways. Example: desired
					// 300x400 with intrinsic 100x200 gives factors 3 and 2, so 2 wins and the
					// result is 200x400 plus padding.
					final double ratio = Math.min(Math.abs(hDesiredWidth / iWidth), Math.abs(hDesiredHeight / iHeight));
					
					// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
					// is added back because the specs cover the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((iWidth * ratio) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((iHeight * ratio) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, which falls back to the
					// default measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				final double iWidth = d.getIntrinsicWidth();
				
				if (iWidth > 0) {
					// The width spec passes through unchanged and the height becomes desiredWidth
					// times iHeight over iWidth. Example: desired width 300 with intrinsic 100x50
					// gives 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) ((hDesiredWidth * d.getIntrinsicHeight() / iWidth) + 0.5) + verticalPadding,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				final double iHeight = d.getIntrinsicHeight();
				
				if (iHeight > 0) {
					// This mirrors the height-from-width case: the width is derived from the
					// desired height and the height spec passes through.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) ((hDesiredHeight * d.getIntrinsicWidth() / iHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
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
