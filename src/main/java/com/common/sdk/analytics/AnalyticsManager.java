/*
 * Records app launches and install attribution for an Android app, keeping counters and channel
 * labels both in static fields and in the ContentManager key-value store. init must run first,
 * since every other method reaches storage and the network through the Application it saves.
 * onUserActive posts base data on a background thread until a post succeeds on the current day of
 * the year, with a stored flag blocking overlapping posts. postChannelData turns an install
 * referrer into a local channel guess, reports and stores it, then posts the referrer; a server
 * reply naming a different channel replaces the stored one. Getters load from storage lazily while
 * their cached field is zero or empty.
 */
package com.common.sdk.analytics;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.common.sdk.analytics.data.ContentManager;
import com.common.sdk.analytics.request.AppBasePostRequest;
import com.common.sdk.analytics.request.ChannelPostRequest;
import com.common.sdk.analytics.util.DeviceUtils;
import com.common.sdk.analytics.util.TimeUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicates with the backend server, is responsible for the user data collection.
 *
 */
public class AnalyticsManager
{
	/**
	 * Set by init; every other method dereferences it, so calls made before init fail.
	 */
	private static Application mContext;
	private static RequestQueue queue;

	/**
	 * Cached copies of stored values; null, zero or "empty" means not loaded, which makes the
	 * getters read storage.
	 */
	private static String Ch;
	private static String Sub_ch;
	private static long FirstLaunchTime;// First app startup time
	private static int FirstInstallVersion;// First install version
	private static long LaunchNumber;// Starting Times

	/**
	 * postChannelData ignores every intent whose action differs from this one.
	 */
	private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";

	/**
	 * A stored SDK version of 0 means first run, so the current version code is written once and
	 * later calls skip it.
	 */
	public static void init(Application context)
	{
		mContext = context;
		queue = Volley.newRequestQueue(mContext.getApplicationContext());
		if(getSdkVersion() == 0){
			setSdkVersion(BuildConfig.VERSION_CODE);
		}

	}
	/**
	 * Builds the ContentManager before reading it and calls needInitData only on that first run,
	 * letting the host seed values through setData.
	 */
	public static void init(Application context, final InitDataListener listener)
	{
		mContext = context;
		queue = Volley.newRequestQueue(mContext.getApplicationContext());
		ContentManager.getManager(mContext);
		if(getSdkVersion() == 0){
			setSdkVersion(BuildConfig.VERSION_CODE);
			if(listener != null){
				listener.needInitData();
			}

		}
	}
	/**
	 * Recreates the queue if it is missing; still needs mContext from init.
	 */
	private static RequestQueue getQueue()
	{
		if (queue == null)
		{
			queue = Volley.newRequestQueue(mContext.getApplicationContext());
		}
		return queue;
	}

	/**
	 * Called when the application starts
	 */
	public static void onAppLaunch()
	{
		// First launch time and install version are written only while stored as zero, whereas the
		// launch count rises on every call, e.g. stored 4 becomes 5.
		if (getFirstLaunchTime() == 0)
		{// First app startup time
			setFirstLaunchTime(System.currentTimeMillis());
		}
		if (getFirstInstallVersion() == 0)
		{
			setFirstInstallVersion(DeviceUtils.pkgVersion(mContext));
		}
		setLaunchNumber(getLaunchNumber() + 1);// Starting Times


	}

	public static void onUserActive() {
		// used_day_base holds the day of the last successful base post; any other value, including
		// the default 0, starts a post.
		int used_day = ContentManager.getManager(mContext).getInt("used_day_base", 0);
		int today = TimeUtil.getTodayDayInYear();
		if (used_day != today)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					sendBaseData();

				}
			}).start();
		}

	}

	private static synchronized void sendBaseData()
	{
		final ContentManager
				manager = ContentManager.getManager(mContext);
		// This flag stops two base posts from running at once; the method is synchronized so two
		// threads can't both read it as false. Both the response path and the error path clear it.
		boolean isPosting = manager.getBoolean("is_base_posting_data", false);
		if (!isPosting)
		{
			manager.put("is_base_posting_data", true);
			// Cleared before posting so that onServiceRestart retries if this attempt fails.
			ContentManager.getManager(mContext).put("base_post_success", false);
			AppBasePostRequest stringRequest = new AppBasePostRequest(mContext, Request.Method.POST, BuildConfig.SERVER_URL_POST_CHANNEL,
					new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							try
							{
								// Only the exact body "0" counts as success; any other reply still
								// clears the flag but leaves the day unrecorded, so the next
								// onUserActive retries.
								if ("0".equals(response))
								{
									ContentManager.getManager(mContext).put("used_day_base", TimeUtil.getTodayDayInYear());
									ContentManager.getManager(mContext).put("base_post_success", true);
								}
								manager.put("is_base_posting_data", false);
							}
							catch (Exception e)
							{
							}
						}
					}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// No retry is scheduled; clearing the flag just lets the next trigger try
					// again.
					manager.put("is_base_posting_data", false);
				}
			});

			getQueue().add(stringRequest);
		}
	}

	public static void onServiceRestart()
	{

		// onUserActive still checks the day, so a successful post recorded today stops a repeat.
		if(!ContentManager.getManager(mContext).getBoolean("base_post_success", false)){
			onUserActive();
		}
	}

	public static void postChannelData(Intent intent, final ChannelDataListener listener)
	{
		try
		{
			// Actions other than the install referrer, or a missing referrer extra, do nothing;
			// decoding and other exceptions are swallowed.
			if (INSTALL_ACTION.equals(intent.getAction()) && intent.hasExtra("referrer"))
			{
				final String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
				ContentManager.getManager(mContext).put("key_referrer", referrer);

				// The local guess reaches the listener before the server post starts, so the
				// listener may get onChannelChanged twice.
				packageLocalData(referrer, listener);

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						sendChannelData(referrer, listener, 0);
					}
				}).start();

			}

		}
		catch (Exception e)
		{

		}
	}

	private static void sendChannelData(final String referrer, final ChannelDataListener listener, final int errorIndex)
	{
		boolean isPosting = ContentManager.getManager(mContext).getBoolean("key_is_posting_channel", false);
		// Retries (errorIndex > 0) pass even though the flag is set, since their own chain set it;
		// a fresh call while a chain runs is dropped.
		if (errorIndex > 0 ||  !isPosting)
		{
			ContentManager.getManager(mContext).put("key_is_posting_channel", true);
			ChannelPostRequest stringRequest = new ChannelPostRequest(mContext, referrer, Request.Method.POST, BuildConfig.SERVER_URL_POST_CHANNEL,
					new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							try
							{
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								if (code == 0)
								{
									ChannelData channelData = packageData(jsonObject);
									String ch = AnalyticsManager.getCh();
									String subCh = AnalyticsManager.getSubCh();
									// && binds tighter than ||, so a non-null changed channel or a
									// non-null changed sub-channel triggers the update, and then
									// both setters run, possibly storing a null.
									if(channelData.getChannel() != null && !channelData.getChannel().equals(ch)
											|| (channelData.getSubCh() != null && !channelData.getSubCh().equals(subCh))){
										setCh(channelData.getChannel());
										setSubCh(channelData.getSubCh());
										if (listener != null)
										{
											listener.onChannelChanged(channelData);
										}
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								// Any reply ends the post, whatever its code or form, so a later referrer can post.
								ContentManager.getManager(mContext).put("key_is_posting_channel", false);
							}
						}
					}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// errorIndex 0, 1 and 2 each schedule another attempt 5 seconds later; the
					// failure of attempt 3 clears the flag. new Handler() binds to the calling
					// thread's looper, which is the main thread under Volley's default delivery.
					if(errorIndex < 3){
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								sendChannelData(referrer, listener, errorIndex + 1);
							}
						}, 5 * 1000);
					}else{
						ContentManager.getManager(mContext).put("key_is_posting_channel", false);
					}

				}
			});

			getQueue().add(stringRequest);
		}

	}


	private static ChannelData packageData(JSONObject jsonObject) throws JSONException
	{
		// Expects {"msg":{"ch":…,"sub_ch":…}}; a missing key throws JSONException, which the
		// response handler catches, leaving the channel unchanged.
		JSONObject msg = jsonObject.getJSONObject("msg");
		String channel = msg.getString("ch");
		String subCh = msg.getString("sub_ch");
		ChannelData channelData = new ChannelData();
		channelData.setChannel(channel);
		channelData.setSubCh(subCh);
		return channelData;
	}

	private static void packageLocalData(String referrer, ChannelDataListener listener)
	{
		// Rules apply in order: an explicit channel key wins; then ad-click keys give lion_adw
		// with campaignid preferred over pcampaignid; then a utm_source and utm_medium pair;
		// otherwise this default with an empty sub-channel. Example:
		// "utm_source=google-play&utm_medium=organic" gives gp_new and "".
		String channel = "other_ads";
		String subCh = "";
		Map<String, String> referMap = convertToMap(referrer);
		if (referMap.containsKey("channel"))
		{
			channel = referMap.get("channel");
			if (referMap.containsKey("sub_ch"))
			{
				subCh = referMap.get("sub_ch");
			}
		}
		else if (referMap.containsKey("campaignid") || referMap.containsKey("loc_physical_ms") || referMap.containsKey("network") || referMap.containsKey("conv") || referMap.containsKey("pcampaignid"))
		{
			//adw
			channel = "lion_adw";
			if(referMap.containsKey("campaignid")){
				subCh = referMap.get("campaignid");
			}else if(referMap.containsKey("pcampaignid")){
				subCh = referMap.get("pcampaignid");
			}else{
				subCh = "unknown";
			}
		}
		else if (referMap.containsKey("utm_source") && referMap.containsKey("utm_medium"))
		{
			if (referMap.get("utm_source").equalsIgnoreCase("google-play") && referMap.get("utm_medium").equalsIgnoreCase("organic"))
			{
				channel = "gp_new";
				subCh = "";
			}
			else
			{
				channel = "facebook";

				subCh = referMap.get("utm_medium");
			}
		}
		// Written straight to storage rather than through setCh and setSubCh, so already cached Ch
		// and Sub_ch values in this process stay as they were.
		ContentManager.getManager(mContext).put("key_sub_channel", subCh);
		ContentManager.getManager(mContext).put("key_channel", channel);

		ChannelData channelData = new ChannelData();
		channelData.setChannel(channel);
		channelData.setSubCh(subCh);
		if (listener != null)
		{
			listener.onChannelChanged(channelData);
		}

	}

	private static Map<String, String> convertToMap(String referrer)
	{
		Map<String, String> map = new HashMap<>();
		// Pairs without exactly one '=' are dropped, e.g. "a=b=c", "flag" and "a=" (split discards
		// the trailing empty part); a repeated key keeps its last value.
		String[] refs = referrer.split("&");
		for (String ref : refs)
		{
			String[] values = ref.split("=");
			if (values.length == 2)
			{
				map.put(values[0], values[1]);
			}
		}
		return map;
	}


	/**
	 * Empty inputs are stored as "empty", which getCh and getSubCh treat as unset. Cached fields
	 * are not updated, so values already loaded in this process remain.
	 */
	public static void setData(String channel, String subCh, long firstLaunchTime, int firstInstallVersion, long launchNumber)
	{
		ContentManager manager = ContentManager.getManager(mContext);
		manager.put("key_channel", TextUtils.isEmpty(channel)? "empty" : channel);
		manager.put("key_sub_channel", TextUtils.isEmpty(subCh) ? "empty" : subCh);
		manager.put("key_firstLaunch_time", firstLaunchTime);
		manager.put("key_first_install_version", firstInstallVersion);
		manager.put("key_launch_number", launchNumber);
	}


	/**
	 * Each setter writes storage and the cached field together, keeping the two in step.
	 */
	private static void setCh(String ch)
	{
		ContentManager.getManager(mContext).put("key_channel", ch);
		Ch = ch;
	}

	private static void setSubCh(String subCh)
	{
		ContentManager.getManager(mContext).put("key_sub_channel", subCh);
		Sub_ch = subCh;
	}

	private static void setFirstLaunchTime(long time)
	{
		ContentManager.getManager(mContext).put("key_firstLaunch_time", time);
		FirstLaunchTime = time;
	}

	private static void setFirstInstallVersion(int version)
	{
		ContentManager.getManager(mContext).put("key_first_install_version", version);
		FirstInstallVersion = version;
	}

	private static void setLaunchNumber(long launchNumber)
	{
		ContentManager.getManager(mContext).put("key_launch_number", launchNumber);
		LaunchNumber = launchNumber;
	}
	private static void setSdkVersion(int version){
		ContentManager.getManager(mContext).put("key_sdk_version", version);
	}
	/**
	 * 0 means no init has stored a version yet.
	 */
	private static int getSdkVersion(){
		return ContentManager.getManager(mContext).getInt("key_sdk_version", 0);
	}

	public static String getCh()
	{
		// Unlike getSubCh, an unset cache is filled from DeviceUtils, not from the stored
		// key_channel.
		if(TextUtils.isEmpty(Ch) || "empty".equals(Ch)){
			Ch = DeviceUtils.getChannel(mContext);
		}

		return Ch;
	}

	public static String getSubCh()
	{
		if (TextUtils.isEmpty(Sub_ch) || "empty".equals(Sub_ch))
		{
			// When storage holds nothing, "empty" is cached, so every later call reads storage
			// again.
			Sub_ch = ContentManager.getManager(mContext).getString("key_sub_channel", "empty");
		}
		return Sub_ch;
	}

	public static long getFirstLaunchTime()
	{
		// While storage holds 0, each call reads storage again; the same holds for the next two
		// getters.
		if (FirstLaunchTime == 0)
		{
			FirstLaunchTime = ContentManager.getManager(mContext).getLong("key_firstLaunch_time", 0);
		}
		return FirstLaunchTime;
	}

	public static int getFirstInstallVersion()
	{
		if (FirstInstallVersion == 0)
		{
			FirstInstallVersion = ContentManager.getManager(mContext).getInt("key_first_install_version", 0);
		}
		return FirstInstallVersion;
	}

	public static long getLaunchNumber()
	{
		if (LaunchNumber == 0)
		{
			LaunchNumber = ContentManager.getManager(mContext).getLong("key_launch_number", 0);
		}
		return LaunchNumber;
	}

	/**
	 * Receives the local referrer guess and, later, any differing channel from the server.
	 */
	public interface ChannelDataListener{
		void onChannelChanged(ChannelData channelData);
	}
	/**
	 * Called only by the listener form of init, on the run that finds no stored SDK version.
	 */
	public interface InitDataListener{
		 void needInitData();
	}


}
