/*
 * Mutable display settings for one overlay web view, with defaults set by the field initializers.
 * Hit boxes are kept as Rect objects whose right and bottom hold width and height, matching the
 * check in EOSOverlayWebView. toString flattens every field for logging.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class EOSOverlayWebviewDisplaySettings
{
	public int ZIndex = 0;
	public boolean bHasCloseButton = true;
	public boolean bHasDarkenedBackground = true;
	public boolean bIsVisible = true;
	public boolean bEnableExclusiveInputMode = true;
	/**
	 * While false, touches anywhere on the view are accepted and neither HitBox nor
	 * AdditionalHitBoxes is consulted.
	 */
	public boolean bHitBox = false;
	public Rect HitBox = null;
	/**
	 * Null until the first addAdditionalHitBoxes call. Once non-null, it replaces HitBox in the
	 * touch test.
	 */
	public List<Rect> AdditionalHitBoxes = null;
	public boolean bUseSafeArea = false;

	public EOSOverlayWebviewDisplaySettings()
	{
	}

	public void addAdditionalHitBoxes(int x, int y, int width, int height)
	{
		if (AdditionalHitBoxes == null)
		{
			AdditionalHitBoxes = new ArrayList<Rect>();
		}

		// Rect's constructor takes left, top, right, bottom, but width and height are stored in
		// right and bottom. So (10, 20, 100, 50) describes a box spanning x 10 to 110.
		Rect rect = new Rect(x, y, width, height);
		AdditionalHitBoxes.add(rect);
	}

	public void setHitBox(int x, int y, int width, int height)
	{
		// An existing Rect is updated in place, so anyone holding that reference sees the new
		// values.
		if (HitBox == null)
		{
			HitBox = new Rect();
		}
		HitBox.set(x, y, width, height);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder("EOSOverlayWebviewDisplaySettings{");

		builder.append("ZIndex=").append(ZIndex);
		builder.append(", bHasCloseButton=").append(bHasCloseButton);
		builder.append(", bHasDarkenedBackground=").append(bHasDarkenedBackground);
		builder.append(", bIsVisible=").append(bIsVisible);
		builder.append(", bEnableExclusiveInputMode=").append(bEnableExclusiveInputMode);
		builder.append(", bHitBox=").append(bHitBox);
		if (HitBox != null)
		{
			builder.append(", HitBoxX=").append(HitBox.left);
			builder.append(", HitBoxY=").append(HitBox.top);
			builder.append(", HitBoxWidth=").append(HitBox.right);
			builder.append(", HitBoxHeight=").append(HitBox.bottom);
		}

		if (AdditionalHitBoxes != null)
		{
			// Entries are appended back to back, with no separating comma before or between them.
			StringBuilder hitBoxesString = new StringBuilder();

			for (Rect rect : AdditionalHitBoxes)
			{
				hitBoxesString.append("AdditionalHitBox {");
				hitBoxesString.append("HitBoxX=").append(rect.left);
				hitBoxesString.append(", HitBoxY=").append(rect.top);
				hitBoxesString.append(", HitBoxWidth=").append(rect.right);
				hitBoxesString.append(", HitBoxHeight=").append(rect.bottom);
				hitBoxesString.append("}");
			}

			builder.append(hitBoxesString);
		}

		builder.append(", bUseSafeArea=").append(bUseSafeArea).append('}');

		return builder.toString();
	}
}
