/*
 * Sends each message to native code first, and falls back to Android logcat under the tag "EOSSDK"
 * only when native code does not handle it and the category is EOS or OVERLAY. Each level method
 * just passes its fixed Level to writeLog.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

public class EOSLogger
{
	public final EOSLog.Category category;

	public final boolean androidLogEnabled;

	public EOSLogger(EOSLog.Category category)
	{
		this.category = category;
		// The internal categories never reach logcat, so their messages exist only if native code
		// handles them.
		androidLogEnabled = category == EOSLog.Category.EOS || category == EOSLog.Category.OVERLAY;
	}

	public final void writeLog(EOSLog.Level level, String message)
	{
		// The native call comes first, and a true result means native code logged the message, so
		// nothing more is written.
		if (Log(category, level, message) || !androidLogEnabled)
		{
			return;
		}

		StringBuilder output = new StringBuilder();

		switch (category)
		{
			case OVERLAY_INTERNAL:
				output.append("LogOverlayInternal");
				break;
			case OVERLAY:
				output.append("LogEosOverlay");
				break;
			case EOS_INTERNAL:
				output.append("LogEosInternal");
				break;
			case EOS:
				output.append("LogEos");
				break;
			default:
				output.append("LogEosUnknown");
				break;
		}

		// For example, Warning("x") on the OVERLAY logger with native returning false writes
		// Log.w("EOSSDK", "LogEosOverlay: x").
		output.append(": ").append(message);

		// DISPLAY and LOG map to info, VERBOSE to debug and VERY_VERBOSE to verbose. ERROR, FATAL
		// and any other level fall through to error.
		switch (level)
		{
			case DISPLAY:
			case LOG:
				Log.i("EOSSDK",output.toString());
				break;
			case WARNING:
				Log.w("EOSSDK",output.toString());
				break;
			case VERBOSE:
				Log.d("EOSSDK",output.toString());
				break;
			case VERY_VERBOSE:
				Log.v("EOSSDK",output.toString());
				break;
			case ERROR:
			case FATAL:
			default:
				Log.e("EOSSDK",output.toString());
				break;
		}
	}

	public static native boolean Log(EOSLog.Category category, EOSLog.Level level, String message);

	public void VeryVerbose(String message)
	{
		writeLog(EOSLog.Level.VERY_VERBOSE, message);
	}

	public void Verbose(String message)
	{
		writeLog(EOSLog.Level.VERBOSE, message);
	}

	public void Log(String message)
	{
		writeLog(EOSLog.Level.LOG, message);
	}

	public void Display(String message)
	{
		writeLog(EOSLog.Level.DISPLAY, message);
	}

	public void Warning(String message)
	{
		writeLog(EOSLog.Level.WARNING, message);
	}

	public void Error(String message)
	{
		writeLog(EOSLog.Level.ERROR, message);
	}

	public void Fatal(String message)
	{
		writeLog(EOSLog.Level.FATAL, message);
	}
}
