/*
 * Wraps one private SharedPreferences file as a process-wide singleton. getManager creates it on
 * the first call and returns that same instance afterwards, and the typed put and get pairs write
 * and read its keys. Writes use apply(), so a later get sees the value at once while the disk
 * write runs in the background.
 */
package com.common.sdk.analytics.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store, kept in one SharedPreferences file of the host app.
 */
public class ContentManager
{
	private static ContentManager manager;
	private final SharedPreferences preferences;

	private ContentManager(Context context)
	{
		preferences = context.getApplicationContext().getSharedPreferences("common_sdk_analytics", Context.MODE_PRIVATE);
	}

	/**
	 * The lock stops two threads from building two instances. Only the first caller's context
	 * picks the file, and later contexts are ignored.
	 */
	public static synchronized ContentManager getManager(Context context)
	{
		if (manager == null)
		{
			manager = new ContentManager(context);
		}
		return manager;
	}

	public void put(String key, boolean value)
	{
		preferences.edit().putBoolean(key, value).apply();
	}

	public void put(String key, int value)
	{
		preferences.edit().putInt(key, value).apply();
	}

	public void put(String key, long value)
	{
		preferences.edit().putLong(key, value).apply();
	}

	public void put(String key, String value)
	{
		preferences.edit().putString(key, value).apply();
	}

	/**
	 * A key stored with another type makes SharedPreferences throw ClassCastException instead of
	 * returning defValue.
	 */
	public boolean getBoolean(String key, boolean defValue)
	{
		return preferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue)
	{
		return preferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue)
	{
		return preferences.getLong(key, defValue);
	}

	public String getString(String key, String defValue)
	{
		return preferences.getString(key, defValue);
	}
}
