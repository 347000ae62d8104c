/*
 * Parses the server's JSON reply and turns it back into query parameters for the retention
 * request. retent is always read. The callback, country, tid, time, campaign id and day limit are
 * read only when retent is 1; for other values they stay null or zero.
 */
package com.mobvista;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析返回的数据
 * 
 */
public final class TrackerResponse implements Serializable {
	
	public static TrackerResponse parse(String json) {
		// Empty or null input throws here. JSON errors, including a missing required key, make
		// parse return null instead.
		if (TextUtils.isEmpty(json)) throw new RuntimeException("json is empty");
		try {
			JSONObject object = new JSONObject(json);
			TrackerResponse response = new TrackerResponse();
			response.rawJson = json;
			response.retent = object.getInt("retent");
			if (response.retent == 1) {
				response.callback = object.getString("mv_cb");
				response.country = object.getString("mv_country");
				response.tid = object.getString("mv_tid");
				response.time = object.getLong("mv_time");
				response.campaignId = object.getString("mv_campid");
				response.days = object.getInt("mv_days");
			}
			
			return response; 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getRetent() {
		return retent;
	}
	/**
	 * @return 原始json字符串 
	 */
	public String getRawJson() {
		return rawJson;
	}
	
	public String getCampaignId() {
		return campaignId;
	}

	public int getDays() {
		return days;
	}

	/**
	 * @return 转换成串联符号分割的形式
	 */
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		// Example: retent 1 with tid "a b" gives "retent=1&mv_tid=a+b&...". time is appended
		// without encoding, and a null time prints as "null".
		sb.append("retent=").append(retent).append("&");
		sb.append("mv_tid=").append(Tracker.encode(tid)).append("&");
		sb.append("mv_cb=").append(Tracker.encode(callback)).append("&");
		sb.append("mv_country=").append(Tracker.encode(country)).append("&");
		sb.append("mv_time=").append(time);
		return sb.toString();
	}
	
	private String rawJson;
	private int retent;
	private String callback;
	private String country;
	private String tid;
	private Long time;
	private String campaignId;
	private int days;

}
