/*
 * Keeps one flag, whether the overlay is enabled for the next launch, in the app's private
 * SharedPreferences file named after the package with "_eos" appended. With no application
 * context, reads return true and writes are dropped.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

public class EOSPreferences
{
	public static boolean GetEnabledForNextLaunch()
	{
		SharedPreferences sharedPreferences = getSharedPreferences();

		if (sharedPreferences == null)
		{
			// Matches getBoolean's default, so a missing context and a missing key give the same
			// answer.
			return true;
		}

		return sharedPreferences.getBoolean("EOSSDK.OverlayEnabledForNextLaunch", true);
	}

	public static void SetEnabledForNextLaunch(boolean bEnabled)
	{
		SharedPreferences sharedPreferences = getSharedPreferences();

		if (sharedPreferences == null)
		{
			return;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("EOSSDK.OverlayEnabledForNextLaunch", bEnabled);
		// apply updates the in-memory value at once and writes to disk in the background, without
		// reporting failure.
		editor.apply();
	}

	public static SharedPreferences getSharedPreferences()
	{
		Context context = EOSSDK.GetApplicationContext();

		if (context == null)
		{
			EOSLog.Get().GetEOSLogger().Warning("EOSPreferences.GetSharedPreferences: no application context available");
			return null;
		}

		return context.getSharedPreferences(context.getPackageName() + "_eos", Context.MODE_PRIVATE);
	}
}
