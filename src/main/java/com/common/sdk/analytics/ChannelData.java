/*
 * Mutable pair of channel and sub-channel that AnalyticsManager builds and hands to
 * ChannelDataListener; either may be null.
 */
package com.common.sdk.analytics;

public class ChannelData
{
	private  String channel;
	private  String sub_ch;

	public String getChannel(){
		return channel;
	}

	public void setChannel(String channel){
		this.channel = channel;
	}

	public String getSubCh(){
		return sub_ch;
	}

	public void setSubCh(String sub_ch){
		this.sub_ch = sub_ch;
	}
}
