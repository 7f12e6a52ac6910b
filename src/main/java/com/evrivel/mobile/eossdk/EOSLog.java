/*
 * Holds one EOSLogger for each Category in a lazily created, replaceable process-wide instance,
 * and provides redaction helpers. Whether to redact is asked of native code only once, when
 * ShouldRedact first loads IncludeRedactHolder, and is cached after that.
 */
package com.evrivel.mobile.eossdk;

public class EOSLog
{
	/**
	 * Volatile so the double-checked locking in Get never hands out a partly built instance.
	 */
	public static volatile EOSLog instance;

	public static enum Category
	{
		EOS,
		EOS_INTERNAL,
		OVERLAY,
		OVERLAY_INTERNAL
	}

	public static enum Level
	{
		FATAL,
		ERROR,
		WARNING,
		DISPLAY,
		LOG,
		VERBOSE,
		VERY_VERBOSE
	}

	public final EOSLogger eosLogger;
	public final EOSLogger eosInternalLogger;

	public final EOSLogger overlayLogger;
	public final EOSLogger overlayInternalLogger;

	public EOSLog()
	{
		eosLogger = new EOSLogger(Category.EOS);
		eosInternalLogger = new EOSLogger(Category.EOS_INTERNAL);

		overlayLogger = new EOSLogger(Category.OVERLAY);
		overlayInternalLogger = new EOSLogger(Category.OVERLAY_INTERNAL);
	}

	public static EOSLog Get()
	{
		if (instance == null)
		{
			synchronized (EOSLog.class)
			{
				if (instance == null)
				{
					instance = new EOSLog();
				}
			}
		}

		return instance;
	}

	/**
	 * Takes the same lock as Get, so a replacement cannot race the lazy creation.
	 */
	public static void Set(EOSLog log)
	{
		synchronized (EOSLog.class)
		{
			instance = log;
		}
	}

	public EOSLogger GetEOSLogger()
	{
		return eosLogger;
	}

	public EOSLogger GetEOSInternalLogger()
	{
		return eosInternalLogger;
	}

	public EOSLogger GetOverlayLogger()	{ return overlayLogger; }

	public EOSLogger GetOverlayInternalLogger() { return overlayInternalLogger; }

	public static final class IncludeRedactHolder
	{
		/**
		 * This static field is set the first time the holder class is loaded, so the native call
		 * runs once per process.
		 */
		public static final Boolean enabled = IsIncludeRedactEnabled();
	}

	public static Boolean ShouldRedact()
	{
		return !IncludeRedactHolder.enabled;
	}

	public static String Redact(String InString)
	{
		return ShouldRedact() ? "<Redacted>" : InString;
	}

	/**
	 * With the native switch on, RedactInt(42) returns "42". Otherwise it returns "<Redacted>".
	 */
	public static String RedactInt(long InInt)
	{
		return Redact(String.valueOf(InInt));
	}

	public static native boolean IsIncludeRedactEnabled();
}
