package com.common.sdk.analytics.util;

import android.content.Context;

import com.common.sdk.analytics.data.ContentManager;

public class DeviceUtils
{
	/**
	 * The host app's versionCode, or 0 when it can't be read.
	 */
	public static int pkgVersion(Context context)
	{
		try
		{
			// Any failure gives 0, which callers can't tell from a real versionCode of 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * The stored channel, or "empty" when none is stored.
	 */
	public static String getChannel(Context context)
	{
		// When nothing is stored, this is the plain string "empty", not null.
		return ContentManager.getManager(context).getString("key_channel", "empty");
	}
}
