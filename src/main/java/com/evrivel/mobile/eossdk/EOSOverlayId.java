/*
 * An immutable pair of instance and browser ids that identifies one overlay. It has value equality
 * and hashing over both fields and a bracketed text form used as a log prefix. Ids print as
 * unsigned numbers, so -1 prints as 18446744073709551615. UnknownBrowserIdString gives the same
 * form with "?" when only the instance id is known.
 */
package com.evrivel.mobile.eossdk;

import java.util.Objects;

public final class EOSOverlayId
{
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long instanceId, long browserId)
	{
		InstanceId = instanceId;
		BrowserId = browserId;
	}

	public static String UnknownBrowserIdString(long instanceId)
	{
		return ("[I:" + Long.toUnsignedString(instanceId) + " B:?]");
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		else if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}

		final EOSOverlayId other = (EOSOverlayId) obj;
		return ((InstanceId == other.InstanceId) && (BrowserId == other.BrowserId));
	}

	@Override
	public int hashCode()
	{
		return (Objects.hash(InstanceId, BrowserId));
	}

	@Override
	public String toString()
	{
		return ("[I:" + Long.toUnsignedString(InstanceId) + " B:" + ((BrowserId != 0L) ?
																		   Long.toUnsignedString(BrowserId) :
																		   "0") + "]");
	}
}
