/*
 * Draws an indeterminate progress strip: a blue bar 4dp high, as wide as the parent, in which a
 * segment sweeps left to right at a speed based on the real time between frames. Showing the bar
 * or resizing it restarts the sweep from zero. draw ends with invalidate, so the animation runs
 * continuously while the bar is visible.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class EOSOverlayLoadingBar extends View
{
	public final Paint	paint;
	public final RectF	bounds		= new RectF();
	public long		lastFrameTime = 0L;
	public float		barStart		= 0.0f;
	public float		barEnd			= 0.0f;

	public EOSOverlayLoadingBar(Context context, ViewGroup parent)
	{
		super(context);
		paint = new Paint();
		paint.setARGB(255, 0, 140, 255);
		final float scale = context.getResources().getDisplayMetrics().density;
		// The height is rounded up to whole pixels; for example, density 2.625 gives 10.5, which
		// becomes 11px.
		parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) Math.ceil(scale * 4.0f)));
		this.hideLoadingBar();
		invalidate();
	}

	public void showLoadingBar()
	{
		lastFrameTime = SystemClock.uptimeMillis();
		barStart = 0.0f;
		barEnd = 0.0f;
		setVisibility(VISIBLE);
	}

	public void hideLoadingBar()
	{
		setVisibility(GONE);
	}

	public void destroy()
	{
		if (getParent() != null)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
	{
		bounds.set(0.0f, 0.0f, newWidth, newHeight);
		lastFrameTime = SystemClock.uptimeMillis();
		barStart = 0.0f;
		barEnd = 0.0f;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		long currentTime = SystemClock.uptimeMillis();
		long dt = currentTime - lastFrameTime;
		lastFrameTime = currentTime;
		// Elapsed milliseconds become seconds, so the speeds below are in px per second.
		float fdt = dt / 1000.0f;

		// While the end is in the left half, only the end advances, at 612 px/s. When it crosses
		// the midpoint, the start jumps by 1.5 times the overshoot. After that both ends move,
		// with the start 1.5 times faster, until the start reaches within 0.5px of the right edge
		// and the sweep restarts. For example, a 16ms frame moves the end about 9.8px and the
		// start about 14.7px.
		if (barEnd < bounds.width() / 2.0f)
		{
			barEnd += 612.0f * fdt;
			if (barEnd > bounds.width() / 2.0f)
			{
				barStart += (barEnd - bounds.width() / 2.0f) * 1.5f;
			}
		}
		else
		{
			barEnd = Float.min(bounds.width(), barEnd + 612.0f * fdt);
			barStart = Float.min(bounds.width(), barStart + 1.5f * (612.0f * fdt));
			if (barStart >= bounds.width() - 0.5)
			{
				barStart = 0.0f;
				barEnd = 0.0f;
			}
		}

		canvas.drawRect(barStart, 0.0f, barEnd, bounds.height(), paint);

		invalidate();
	}
}
