/*
 * Entry point and shared state for conversion tracking. conversionTrack records the application
 * context, which every preference helper reads. It then schedules ServiceScheduler and starts a
 * RetentTask. The helpers keep four values in the default SharedPreferences: first-run time, raw
 * install JSON, the retent flag, and the last date a report succeeded. needSendRetent compares
 * these with the clock to skip a retention report once one has succeeded that day. busy, handler
 * and days are static and shared across threads.
 */
package com.mobvista;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sdk.service.ServiceScheduler;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Tracker {
	private static String TAG = "com.mobista.Tracker";
	public static final int INSTALL_SUCCESS = 1;
	static Context appContext;
	/**
	 * A no-argument Handler binds to the Looper of the thread that first loads this class.
	 */
	static Handler handler = new ResultHandler();
	static String firstTimeKey = "firstime";
	static String dateKey = "date";
	static String retentKey = "retent";
	/**
	 * Day limit taken from the stored install info. RetentTask sets it before needSendRetent reads
	 * it.
	 */
	static int days;
	/**
	 * volatile so that writes from worker threads and the handler thread are seen everywhere. The
	 * check-and-set itself is done under the class lock in RetentTask.
	 */
	static volatile boolean busy;

	public static void conversionTrack(Context context, String campaignUuid) {
		if (context == null || campaignUuid == null)
			return;
		// This must be set before any preference helper runs, since they all read appContext.
		appContext = context;

		ServiceScheduler.schedule(context, 120, 2592000L);

		new Thread(new RetentTask(context, campaignUuid)).start();
	}

	/** 服务器地址，取自 tracker.server 设置 */
	static String serverUrl() {
		// The system property overrides the built-in default when it is present.
		return System.getProperty("tracker.server", "https://next.tracker.example");
	}

	static String buildUrl(Context context, String campaignUuid) {
		String pl = "android";
		String os = android.os.Build.VERSION.RELEASE;
		String model = encode(android.os.Build.MODEL);

		// Keeps only the first three characters of the release, e.g. "4.4.2" becomes "4.4".
		if (os.length() > 3)
			os = os.substring(0, 3);
		String url = "mobvista_pl=%s&mobvista_campuuid=%s&mobvista_ip=%s&mobvista_devid=%s"
				+ "&mobvista_phoneid=%s&mobvista_mac=%s&mobvista_os=%s&mobvista_device=%s"
				+ "&mobvista_type=sdk&time=%s&sign=%s";

		try {
			// WIFI IP
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String wifiIP = "";
			if (wm.isWifiEnabled()) {
				WifiInfo wi = wm.getConnectionInfo();
				int ipInt = wi.getIpAddress();
				// The int holds the address lowest byte first, so the bytes are printed from low
				// to high; e.g. 0x0100A8C0 gives 192.168.0.1.
				wifiIP = (ipInt & 0xFF) + "." + (ipInt >> 8 & 0xFF) + "."
						+ (ipInt >> 16 & 0xFF) + "." + (ipInt >> 24 & 0xFF);
			}

			// Android ID
			String androidID = Secure.getString(
					context.getContentResolver(), Secure.ANDROID_ID);
			if (androidID == null || androidID.length() == 0)
				androidID = "";
			// IMEI
			String imei = "";
			try {
				imei = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (SecurityException e) {
				// 无读取手机状态的权限时留空
			}
			// MAC

			WifiInfo info = ((WifiManager) context
					.getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo();
			String macAddress = info.getMacAddress();
			if (macAddress == null)
				macAddress = "";
			// Colons are removed and letters lowered, so "AA:BB:CC" becomes "aabbcc".
			macAddress = macAddress.replaceAll(":", "");
			macAddress = macAddress.toLowerCase();

			String wh = "";
			// Only an Activity context gives access to a window; for any other context wh stays
			// empty.
			if (context instanceof Activity) {
				Activity act = (Activity) context;
				DisplayMetrics dm = new DisplayMetrics();
				act.getWindowManager().getDefaultDisplay().getMetrics(dm);
				wh = dm.widthPixels + "x" + dm.heightPixels;
			}

			long time = System.currentTimeMillis();
			// While the millisecond clock has thirteen digits, its first ten are the whole
			// seconds; e.g. 1700000000123 gives 1700000000.
			String timestamp = (time + "").substring(0, 10);
			String plainText = campaignUuid + "_" + timestamp;
			// The signature is the lowercase hex MD5 of "<campaignUuid>_<seconds>".
			String sign = md5(plainText);
			url = String.format(url, pl, campaignUuid, wifiIP, androidID,
					imei, macAddress, os, model, timestamp, sign);
		} catch (Exception e) {
			// If any step throws, the unformatted template, still holding its %s placeholders, is
			// returned.
			e.printStackTrace();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}

		return url;

	}

	static long getFirstTime() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		// 0 means no first-run time has been recorded yet.
		return prefs.getLong(firstTimeKey, 0L);
	}

	private static String getPref(String key, String defVal) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		return prefs.getString(key, defVal);
	}

	/**
	 * 保存一个key/value
	 */
	private static void putPref(String key, Object value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		// Values of any other type are ignored. commit writes synchronously before returning.
		if (value instanceof String) {
			editor.putString(key, value.toString());
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		}
		editor.commit();
	}

	/**
	 * 获得当前的日期字符串，用于跨日期判断
	 */
	static String getCurrentDate() {
		// The date is formatted in the default locale at a fixed GMT+08:00 offset, so a new day
		// starts at 16:00 UTC whatever the device zone is.
		DateFormat shortForm = DateFormat.getDateInstance(DateFormat.MEDIUM);
		TimeZone tz = TimeZone.getTimeZone("GMT+08:00");
		shortForm.setTimeZone(tz);
		Date now = new Date();
		return shortForm.format(now);
	}

	static String encode(String s) {
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			// 编码失败时保留原字符串
		}
		return s;
	}

	private static String md5(String string) throws NoSuchAlgorithmException {
		if (string == null) {
			return null;
		}

		MessageDigest md5 = MessageDigest.getInstance("MD5");

		md5.update(string.getBytes());

		byte[] bytes = md5.digest();

		// BigInteger drops leading zeros, so the loop pads the result back to 32 hex digits.
		String strResultMd5 = new BigInteger(1, bytes).toString(16);
		while (strResultMd5.length() < 32) {
			strResultMd5 = "0" + strResultMd5;
		}
		return strResultMd5;
	}

	/** 记录首次运行时间 */
	static void saveFirstTime() {
		long firstTime = getFirstTime();
		// Only the first call stores a time; later calls keep it.
		if (firstTime <= 0L) {
			putPref(firstTimeKey, System.currentTimeMillis());
		}
	}

	static void saveInstallInfo(String json) {
		putPref("install_info", json);
	}

	static void saveRetent(int retent) {
		putPref(retentKey, retent);
	}

	/** 更新本地的date值 */
	static void updateDate(Context context) {
		String date = getPref(dateKey, null);
		String curDate = getCurrentDate();
		// Writes only when the stored day differs from today, including when none is stored.
		if (!curDate.equals(date)) {
			putPref(dateKey, curDate);
		}
	}

	static int getRetent() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		// The default of 2 means a first run with nothing stored takes the install path.
		return prefs.getInt(retentKey, 2);
	}

	static TrackerResponse getInstallInfo() {
		// With nothing stored, "{}" has no retent key, so getInt throws inside parse and this
		// returns null.
		return TrackerResponse.parse(getPref("install_info", "{}"));
	}

	/** 首次时间已超过有效天数则不发送；否则当天尚未发送过时发送 */
	static boolean needSendRetent(Context context) {
		long time = getFirstTime();
		// Example: a first-run time recorded 5.5 days ago divides to 5. With days = 5 that is not
		// overdue; with days = 4 it is. A first-run time of 0 never counts as overdue.
		boolean overDue = time > 0L
				&& ((int) ((System.currentTimeMillis() - time) / TimeUnit.DAYS.toMillis(1L))) > days;
		if (!overDue) {
			String datePref = getPref(dateKey, null);
			if (TextUtils.isEmpty(datePref))
				return true;
			if (!datePref.equals(getCurrentDate()))
				return true;
		}
		return false;
	}
}
