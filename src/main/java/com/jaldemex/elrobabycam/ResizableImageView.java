/*
 * Overrides only measuring. The size comes from the width the view is offered and the drawable's
 * aspect ratio, and without a sized drawable the view falls back to ImageView's own measure.
 */
package com.jaldemex.elrobabycam;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to its picture's aspect ratio: as wide as it may be, as high as
 * that width needs, and narrower when that height does not fit.
 */
public class ResizableImageView extends ImageView
{
	public ResizableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable d = getDrawable();
		// Without a picture (or one with no size) the view measures like any ImageView.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// For example, 1080 px offered and a 640×480 picture give 1080 × 480 / 640 = 810 px high;
		// integer division rounds down.
		int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		// With a bound of 600, 810 > 600, so the height becomes 600 and the width 600 × 640 / 480
		// = 800. An UNSPECIFIED height has no bound.
		if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED && height > maxHeight)
		{
			height = maxHeight;
			width = height * d.getIntrinsicWidth() / d.getIntrinsicHeight();
		}
		setMeasuredDimension(width, height);
	}
}
