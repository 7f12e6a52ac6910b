/*
 * Handles an incoming deep-link intent and hands it back to the app's own launch activity. It
 * checks a custom scheme against ClientId, then stores the URI string and its arrival time in
 * static fields. It then starts the app's launch intent, or the class named by LaunchActivity, and
 * closes its own task. The static fields are volatile so that code on other threads sees the new
 * values, ResetData clears the login pair, and LaunchActivity is used once and then set back to
 * null.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

public class EOSAuthHandlerActivity extends Activity
{
	public static volatile String ClientId = "";
	public static volatile String LoginData = "";
	public static volatile long LoginDataTimestamp;

	public static volatile String LaunchActivity;

	public static void ResetData()
	{
		LoginData = "";
		LoginDataTimestamp = 0;
	}

	@Override
	public final void onCreate(Bundle SavedInstanceState)
	{
		super.onCreate(SavedInstanceState);

		final PackageManager packageManager = getPackageManager();
		final String packageName = getPackageName();
		// If the package has no launch intent, there is nothing to return to, so the URI is not
		// stored and the activity is not finished.
		final Intent applicationIntent = packageManager.getLaunchIntentForPackage(packageName);
		if (applicationIntent == null)
		{
			EOSLog.Get().GetEOSLogger().Error("Failed to get application intent");
			return;
		}

		final Uri data = getIntent().getData();
		if (data != null)
		{
			final String dataScheme = data.getScheme();
			// A null scheme or an http/https link skips the client id check and goes straight on
			// to be stored.
			if(dataScheme == null || dataScheme.equalsIgnoreCase("https") || dataScheme.equalsIgnoreCase("http"))
			{
				// No client id check for missing or web schemes.
			}
			else
			{
				final int schemeDelimiterIndex = dataScheme.indexOf(".");
				// The text after the first dot is compared with the lowercased ClientId, for
				// example "eos.abc123" gives "abc123". With no dot, indexOf returns -1, so the
				// whole scheme is compared.
				String scheme = dataScheme.substring(schemeDelimiterIndex + 1);
				String clientId = EOSAuthHandlerActivity.ClientId.toLowerCase();
				if (!scheme.equals(clientId))
				{
					EOSLog.Get().GetEOSLogger().Error("Data scheme does not match client id. Scheme: " + dataScheme + " - ClientId: " + clientId);
					finishAndRemoveTask();
					return;
				}
			}

			Date date = new Date();
			// The time is in milliseconds since the epoch and is written before LoginData.
			LoginDataTimestamp = date.getTime();

			LoginData = data.toString();

			// Re-activate the launcher
			final String applicationPackageName = applicationIntent.getPackage();
			if (applicationPackageName == null)
			{
				EOSLog.Get().GetEOSLogger().Error("Failed to get application package name");
				return;
			}

			String applicationActivity = EOSAuthHandlerActivity.LaunchActivity;
			if (applicationActivity == null || applicationActivity.isEmpty())
			{
				EOSLog.Get().GetEOSLogger().Warning("Unable to determine launch activity. Launching package: " + applicationPackageName);
			}
			else
			{
				EOSLog.Get().GetEOSLogger().Verbose("Launching Activity: " + applicationActivity + " - from package: " + applicationPackageName);

				applicationIntent.setClassName(applicationPackageName, applicationActivity);
			}

			// SINGLE_TOP with CLEAR_TOP brings an existing instance of the target activity forward
			// and clears the activities above it, instead of stacking a new copy.
			applicationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(applicationIntent);

			// Clear the launch activity after use
			EOSAuthHandlerActivity.LaunchActivity = null;

			finishAndRemoveTask();
		}
		else
		{
			EOSLog.Get().GetEOSLogger().Error("Incoming intent without data");
		}
	}
}
