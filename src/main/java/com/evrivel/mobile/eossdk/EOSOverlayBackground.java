package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The darkened full-screen background behind an overlay browser. It is added hidden and shown
 * once the browser's page loads with bHasDarkenedBackground.
 */
@SuppressLint("ViewConstructor")
public class EOSOverlayBackground extends View
{
	public EOSOverlayBackground(Context context, ViewGroup parent)
	{
		super(context);
		setBackgroundColor(Color.argb(128, 0, 0, 0));
		parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		hideBackground();
	}

	public void showBackground()
	{
		setVisibility(VISIBLE);
	}

	public void hideBackground()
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
}
