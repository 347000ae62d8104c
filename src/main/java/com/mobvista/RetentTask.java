/*
 * Decides which report to send from the stored retent value, which is 2 when nothing is stored.
 * With 2 it starts the asynchronous install request and leaves Tracker.busy for ResultHandler to
 * clear. With 1 it sends a retention GET directly on this thread, only if needSendRetent allows
 * it, and clears busy itself on each exit path. Any other value sends nothing and leaves busy
 * untouched.
 */
package com.mobvista;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

final class RetentTask implements Runnable {
	private final Context appContext;
	private final String campaignUuid;

	RetentTask(Context context, String campaignUuid) {
		this.appContext = context;
		this.campaignUuid = campaignUuid;
	}

	@SuppressWarnings("deprecation")
	public final void run() {
		/** 获取保存过的retent值，默认为2 */
		int retent = Tracker.getRetent();
		if (retent == 2) {
			// The check and set happen under the class lock, so two tasks started together cannot
			// both send; the one that loses returns at once.
			synchronized (Tracker.class) {
				if (Tracker.busy)
					return;
				Tracker.busy = true;
			}
			String qs = Tracker.buildUrl(appContext, campaignUuid);
			InstallReporter ir = new InstallReporter();
			ir.sendInstall(qs, Tracker.handler);
		} else if (retent == 1) {
			synchronized (Tracker.class) {
				if (Tracker.busy)
					return;
				Tracker.busy = true;
			}
			TrackerResponse resp = Tracker.getInstallInfo();
			// The day limit is copied into the static field because needSendRetent reads
			// Tracker.days rather than taking it as an argument.
			Tracker.days = resp.getDays();
			// 有些情况下不用发
			if (!Tracker.needSendRetent(appContext)) {
				Tracker.busy = false;
				return;
			}
			String url = Tracker.buildUrl(appContext, resp.getCampaignId());
			url = url + "&" + resp.toQueryString();
			// The result is the server base, then "/retent?", then the device query from buildUrl,
			// then "&retent=1&mv_tid=...".
			url = Tracker.serverUrl() + "/retent?" + url;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpParams params = httpClient.getParams();
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

			try {
				HttpResponse response = httpClient.execute(httpGet);
				Tracker.busy = false;
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return;
				}
				// 更新本地的date值
				Tracker.updateDate(appContext);
			} catch (Exception e) {
				e.printStackTrace();
				Tracker.busy = false;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

	}
}
