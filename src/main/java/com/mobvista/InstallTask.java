/*
 * Runs one install request on the scheduler thread and reports back through the owner's handler,
 * if one is set. On success the message carries the parsed response; on failure it carries no
 * payload.
 */
package com.mobvista;

import android.os.Message;
import android.text.TextUtils;

final class InstallTask extends Thread {
	final InstallReporter owner;
	
    public InstallTask(InstallReporter installReporter, String url) {
		owner = installReporter;
        this.url = url;
    }

    @Override
    public final void run() {
    	String json = InstallReporter.httpGet(url);
		if (!TextUtils.isEmpty(json)) {
			// 解析json字符串
			TrackerResponse resp = TrackerResponse.parse(json);
			Message msg = new Message();
			msg.what = Tracker.INSTALL_SUCCESS;
			msg.obj = resp;
			if (owner.handler != null) {
				owner.handler.sendMessage(msg);
			}
		} else if (owner.handler != null) {
			// 请求失败也要通知，以释放 Tracker.busy
			owner.handler.sendEmptyMessage(Tracker.INSTALL_SUCCESS);
		}
    }
    private String url;
}
