/*
 * A WebView for one overlay that filters touches before the platform sees them. Each touch is
 * converted from pixels to density-independent units and tested against the hit boxes in the
 * current display settings. Only a touch that lands in a box, on an enabled and clickable view,
 * reaches WebView; all others are reported as not consumed. Until SetDisplaySettings is called,
 * displaySettings is null and every touch is rejected. destroy detaches the view from its parent
 * before the WebView teardown.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class EOSOverlayWebView extends WebView
{
	public final EOSOverlayId overlayId;
	public final float density;

	public EOSOverlayWebviewDisplaySettings displaySettings;

	// The rect's right and bottom hold the width and height of the box
	public static boolean isPointInRect(final float x, final float y, Rect rect)
	{
		// Edges are inclusive. Example: left 10, top 20, right (width) 100, bottom (height) 50
		// accepts x from 10 to 110 and y from 20 to 70.
		return x >= rect.left && x <= rect.left + rect.right && y >= rect.top && y <= rect.top + rect.bottom;
	}

	public EOSOverlayWebView(Context context, EOSOverlayId id)
	{
		super(context);

		overlayId = id;
		// Display density (pixels per density-independent unit), used by onTouchEvent to scale
		// touch coordinates.
		density = context.getResources().getDisplayMetrics().density;
	}

	public float GetDensity()
	{
		return density;
	}

	public boolean SetDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettings)
	{
		this.displaySettings = displaySettings;

		return true;
	}

	@Override
	public void destroy()
	{
		// The view detaches itself if it is still attached, then is destroyed.
		ViewGroup parent = (ViewGroup) getParent();

		if (parent != null)
		{
			parent.removeView(this);
		}
		super.destroy();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touch position converted from pixels to density-independent units
		final float PositionX = (int) ((event.getX() / density) + 0.5f);
		// Adding 0.5 and truncating rounds a non-negative value to the nearest unit: x 301 px at
		// density 2 gives 150.5 + 0.5 = 151.
		final float PositionY = (int) ((event.getY() / density) + 0.5f);

		boolean isWithinHitBox = false;

		// With no settings, isWithinHitBox stays false, so the touch is refused.
		if (displaySettings != null)
		{
			if (displaySettings.bHitBox)
			{
				// HitBox is tested only while no additional list exists. Once a list exists, even
				// an empty one, only its entries count, and an empty list accepts nothing.
				if (displaySettings.AdditionalHitBoxes == null)
				{
					isWithinHitBox = isPointInRect(PositionX, PositionY, displaySettings.HitBox);
				}
				else
				{
					for (Rect rect : displaySettings.AdditionalHitBoxes)
					{
						if (isPointInRect(PositionX, PositionY, rect))
						{
							isWithinHitBox = true;
							break;
						}
					}
				}
			}
			else
			{
				// With hit boxes turned off, the whole view accepts touches.
				isWithinHitBox = true;
			}
		}

		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(overlayId + " onTouchEvent, isWithinHitBox: " + isWithinHitBox +
				", isEnabled: " + this.isEnabled() + ", isClickable: " + this.isClickable() +
				", X: " + PositionX + ", Y: " + PositionY + ", Density: " + density);

		if (isWithinHitBox && this.isEnabled() && this.isClickable())
		{
			return super.onTouchEvent(event);
		}

		// Returning false reports the event as not consumed, so the framework can offer it to
		// other views.
		return false;
	}

	@Override
	public boolean performClick()
	{
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(overlayId + " performClick, isEnabled: " + this.isEnabled() + ", isClickable: " + this.isClickable());
		// Same enabled and clickable gate as onTouchEvent.
		if (this.isEnabled() && this.isClickable())
		{
			return super.performClick();
		}

		return false;
	}
}
