/*
 * Sends AppBasePostRequest's fields plus the referrer given at construction, to whatever URL the
 * caller passes.
 */
package com.common.sdk.analytics.request;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

/**
 * Posts the base data with the install referrer; the server answers
 * {"code":0,"msg":{"ch":"...","sub_ch":"..."}}.
 */
public class ChannelPostRequest extends AppBasePostRequest
{
	private final String mReferrer;

	public ChannelPostRequest(Context context, String referrer, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(context, method, url, listener, errorListener);
		mReferrer = referrer;
	}

	@Override
	protected Map<String, String> getParams()
	{
		// The parent returns a fresh map, so adding to it touches no shared state.
		Map<String, String> params = super.getParams();
		params.put("referrer", mReferrer);
		return params;
	}
}
