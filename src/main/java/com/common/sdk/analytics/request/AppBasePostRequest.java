/*
 * Builds the form body of a Volley POST from build constants, the host app's versionCode and the
 * install values AnalyticsManager keeps. The reply string or the failure goes to the listeners
 * given at construction.
 */
package com.common.sdk.analytics.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.common.sdk.analytics.AnalyticsManager;
import com.common.sdk.analytics.BuildConfig;
import com.common.sdk.analytics.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the base data of this install as form fields; the server answers "0" when it took them.
 */
public class AppBasePostRequest extends StringRequest
{
	private final Context mContext;

	public AppBasePostRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(method, url, listener, errorListener);
		mContext = context;
	}

	/**
	 * Volley calls this while it builds the body, so every value is read at send time, not when
	 * the request is made. Each call returns a new map, which lets subclasses add fields. version
	 * is 0 when the package info can't be read.
	 */
	@Override
	protected Map<String, String> getParams()
	{
		Map<String, String> params = new HashMap<>();
		params.put("client_id", String.valueOf(BuildConfig.CLIENT_ID));
		params.put("pkg", BuildConfig.PKGNAME);
		params.put("version", String.valueOf(DeviceUtils.pkgVersion(mContext)));
		params.put("sdk_version", String.valueOf(BuildConfig.VERSION_CODE));
		params.put("ch", AnalyticsManager.getCh());
		params.put("sub_ch", AnalyticsManager.getSubCh());
		params.put("first_launch_time", String.valueOf(AnalyticsManager.getFirstLaunchTime()));
		params.put("first_install_version", String.valueOf(AnalyticsManager.getFirstInstallVersion()));
		params.put("launch_number", String.valueOf(AnalyticsManager.getLaunchNumber()));
		return params;
	}
}
