package com.evrivel.mobile.eossdk;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps an overlay browser inside the device's safe area (bUseSafeArea): the system bars and the
 * display cutout become the view's margins. The insets are passed on unconsumed.
 */
public final class EOSOverlaySafeAreaInsetsListener implements OnApplyWindowInsetsListener
{
	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
	{
		Insets safeArea = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		layoutParams.setMargins(safeArea.left, safeArea.top, safeArea.right, safeArea.bottom);
		view.setLayoutParams(layoutParams);

		return insets;
	}
}
