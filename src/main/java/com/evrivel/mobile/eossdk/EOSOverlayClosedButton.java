/*
 * Draws a small X-shaped close control on a transparent view that fills its parent over an overlay
 * browser, lets the user drag it, and ends the browser's webview when it is tapped. The cross's
 * top-left corner is computed from the view width, an anchor offset that onSizeChanged picks by
 * orientation, and a drag offset that onTouch updates. The nested orientation listener sets
 * margins from the system bar dimensions, and those margins limit where a drag may move the cross.
 * draw ends by calling invalidate, so the view keeps redrawing while it is visible.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class EOSOverlayClosedButton extends View implements View.OnTouchListener
{
	public EOSOverlayBrowser	browser;
	public final SafeArea		safeArea;
	public final Paint			whitePaint;
	public final Paint			blackPaint;
	public final RectF			bounds			= new RectF();
	public float				viewWidth		= 0.0f;
	public float				anchorOffsetX	= 0.0f;
	public float				anchorOffsetY	= 0.0f;
	public float				dragOffsetX;
	public float				dragOffsetY;
	public float				touchOffsetX;
	public float				touchOffsetY;
	public float				downRawX;
	public float				downRawY;

	/**
	 * Keeps this view's margins matched to the display rotation; onTouch reads them as the drag
	 * limits.
	 */
	public class SafeArea extends OrientationEventListener
	{
		public final EOSOverlayClosedButton overlayButton;

		public SafeArea(EOSOverlayClosedButton overlayButtonIn)
		{
			super(overlayButtonIn.getContext());
			overlayButton = overlayButtonIn;
			// Runs once immediately so the margins exist before the first orientation event; it
			// reads getLayoutParams, so the view must already be attached to a parent.
			onOrientationChanged(0);
			enable();
		}

		@Override
		public void onOrientationChanged(int orientation)
		{
			// The sensor angle argument is ignored; the margins depend only on the display's
			// current rotation.
			int rotation = ((WindowManager) EOSOverlayClosedButton.this.getContext()
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay()
					.getRotation();

			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) overlayButton.getLayoutParams();

			// In portrait the sides get 30px, the top gets half the status bar height and the
			// bottom gets half the navigation bar height. A dimen lookup that finds nothing
			// returns 0, which gives a margin of 0.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			{
				layoutParams.rightMargin = 30;
				layoutParams.leftMargin = 30;

				Resources resources = overlayButton.getResources();
				int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
				layoutParams.topMargin = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) / 2 : 0;

				resources = overlayButton.getResources();
				resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
				layoutParams.bottomMargin = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) / 2 : 0;
			}
			else if (rotation == Surface.ROTATION_90)
			{
				// ROTATION_90 puts half the landscape navigation bar height on the right, and
				// ROTATION_270 below mirrors it onto the left; any other rotation value leaves the
				// margins unchanged.
				layoutParams.leftMargin = 30;

				Resources resources = overlayButton.getResources();
				int resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
				layoutParams.rightMargin = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) / 2 : 0;

				resources = overlayButton.getResources();
				resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
				layoutParams.topMargin = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) / 2 : 0;

				layoutParams.bottomMargin = 30;
			}
			else if (rotation == Surface.ROTATION_270)
			{
				Resources resources = overlayButton.getResources();
				int resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
				layoutParams.leftMargin = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) / 2 : 0;

				layoutParams.rightMargin = 30;

				resources = overlayButton.getResources();
				resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
				layoutParams.topMargin = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) / 2 : 0;

				layoutParams.bottomMargin = 30;
			}

			// Reassigning the params makes the new margins take effect in layout.
			overlayButton.setLayoutParams(layoutParams);
		}
	}

	public EOSOverlayClosedButton(Context context, ViewGroup parent, EOSOverlayBrowser browserIn)
	{
		super(context);
		browser = browserIn;
		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStrokeWidth(5.0f);
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStrokeWidth(10.0f);
		// The view must be added before SafeArea is built, because its first orientation pass
		// casts and edits these layout params.
		parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		safeArea = new SafeArea(this);
		this.setOnTouchListener(this);
		// The button starts GONE and appears only after showCloseButton.
		this.hideCloseButton();
		setOutlineProvider(null);
		invalidate();
	}

	/**
	 * Converts dp to pixels using the display density; for example, 48dp at density 2.0 gives
	 * 96px.
	 */
	public float pixelsFromDp(final float dp)
	{
		return (dp * getContext().getResources().getDisplayMetrics().density);
	}

	public float GetOriginX()
	{
		return viewWidth - anchorOffsetX + 30.0f + dragOffsetX;
	}

	public float GetOriginY()
	{
		// For example, anchorOffsetY 96 with no drag puts the cross's top edge at y = 66.
		return anchorOffsetY - 30.0f + dragOffsetY;
	}

	/**
	 * The hit box is 60x60 px, running from 15px before the cross's origin to 45px after it on
	 * each axis, in view-local coordinates.
	 */
	public boolean IsTouchInside(float x, float y)
	{
		float originX = GetOriginX();
		float originY = GetOriginY();
		// The touch area extends 15px around the 30px cross
		RectF windowBounds =
				new RectF(originX - 15.0f, originY - 15.0f,
						originX + 45.0f,
						originY + 45.0f);
		return (windowBounds.contains(x, y));
	}

	public void showCloseButton()
	{
		setVisibility(VISIBLE);
	}

	public void hideCloseButton()
	{
		setVisibility(GONE);
	}

	/**
	 * Stops orientation callbacks and clears browser, so a later performClick cannot end the
	 * webview.
	 */
	public void destroy()
	{
		safeArea.disable();
		browser = null;
		setOnTouchListener(null);
		if (getParent() != null)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/**
	 * Any resize clears the drag, which snaps the cross back to its anchor. On the first layout
	 * (old size 0x0) a wide view gets the 48dp/27dp anchor and a tall one gets 27dp/48dp. Later, a
	 * view that becomes narrower and taller switches to the portrait anchor, an exact width/height
	 * swap switches to landscape, and any other resize keeps the current anchor.
	 */
	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		dragOffsetX = 0.0f;
		dragOffsetY = 0.0f;
		bounds.set(0.0f, 0.0f, width, height); // set full size
		viewWidth = bounds.width();
		if (oldw == 0 && oldh == 0) // set offset on first call to onSizeChanged()
		{
			if (width > height)
			{
				anchorOffsetX = pixelsFromDp(48.0f);
				anchorOffsetY = pixelsFromDp(27.0f);
			}
			else
			{
				anchorOffsetX = pixelsFromDp(27.0f);
				anchorOffsetY = pixelsFromDp(48.0f);
			}
		}
		else // if size changed, update offset
		{
			if (bounds.width() < oldw && bounds.height() > oldh) // Use portrait offset
			{
				anchorOffsetX = pixelsFromDp(27.0f);
				anchorOffsetY = pixelsFromDp(48.0f);
			}
			else if (bounds.width() == oldh && bounds.height() == oldw) // Use landscape offset
			{
				anchorOffsetX = pixelsFromDp(48.0f);
				anchorOffsetY = pixelsFromDp(27.0f);
			}
		}
	}

	/**
	 * The raw screen position is stored at ACTION_DOWN, and touchOffset is set to raw position
	 * minus the current drag, so that during a move the raw position minus touchOffset continues
	 * from the existing drag. Returning false on ACTION_DOWN outside the hit box refuses the
	 * gesture, so its later events are not delivered here.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				touchOffsetX = downRawX - dragOffsetX;
				touchOffsetY = downRawY - dragOffsetY;

				if (IsTouchInside(event.getX(), event.getY()))
				{
					return true;
				}
				else
				{
					return false;
				}

			case MotionEvent.ACTION_UP:
				// If it was a tap, take action
				final float upRawX = event.getRawX();
				final float upRawY = event.getRawY();
				final float upDXRaw = upRawX - downRawX;
				final float upDYRaw = upRawY - downRawY;

				// A gesture counts as a tap only if it moved less than 10 raw px on both axes. For
				// example, down (500,300) and up (506,295) is a tap.
				if (Math.abs(upDXRaw) < 10 && Math.abs(upDYRaw) < 10)
				{
					return performClick();
				}
				// Otherwise, consume the end of the touch event
				return true;

			case MotionEvent.ACTION_MOVE:
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				// The start point is the undragged origin; adding the candidate offset gives where
				// the cross would sit.
				float locationX = GetOriginX() - dragOffsetX;
				float locationY = GetOriginY() - dragOffsetY;
				final float currentRawX = event.getRawX();
				final float currentRawY = event.getRawY();
				final float currentDXRaw = currentRawX - touchOffsetX;
				final float currentDYRaw = currentRawY - touchOffsetY;
				locationX += currentDXRaw;
				locationY += currentDYRaw;
				// This view fills its parent, so its own size serves as the parent size.
				final int parentWidth = v.getWidth();
				final int parentHeight = v.getHeight();
				// The candidate offset is kept only while the origin stays strictly inside the
				// margins; otherwise the old drag stays, so the cross stops at the edge.
				if (locationX > layoutParams.leftMargin && locationX < parentWidth - layoutParams.rightMargin &&
						locationY > layoutParams.topMargin && locationY < parentHeight - layoutParams.bottomMargin)
				{
					dragOffsetX = currentDXRaw;
					dragOffsetY = currentDYRaw;
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean performClick()
	{
		// super.performClick handles the standard click bookkeeping; a null browser after destroy
		// makes the tap a no-op.
		super.performClick();
		if (browser != null)
		{
			browser.EndWebview(false);
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		float originX = GetOriginX();
		float originY = GetOriginY();

		// The black lines are thicker (10 vs 5) and 2px longer at each end. They are drawn first,
		// so the white cross on top appears outlined.
		canvas.drawLine(originX - 2, originY - 2, originX + 30.0f + 2,
				originY + 30.0f + 2, blackPaint);
		canvas.drawLine(originX - 2, originY + 30.0f + 2,
				originX + 30.0f + 2, originY - 2, blackPaint);

		canvas.drawLine(originX, originY, originX + 30.0f, originY + 30.0f,
				whitePaint);
		canvas.drawLine(originX, originY + 30.0f, originX + 30.0f,
				originY, whitePaint);

		invalidate();
	}
}
