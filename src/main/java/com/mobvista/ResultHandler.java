/*
 * Handles the install result. Any INSTALL_SUCCESS message clears Tracker.busy. When the message
 * carries a parsed response, the first-run time, raw JSON, retent value and today's date are also
 * persisted.
 */
package com.mobvista;

import android.os.Handler;
import android.os.Message;

final class ResultHandler extends Handler {
    public final void handleMessage(Message msg) {
        if (Tracker.INSTALL_SUCCESS != msg.what) {
            return;
        }
        Tracker.busy = false;
        TrackerResponse resp = (TrackerResponse) msg.obj;
        if (resp != null) {
            // 记录首次运行时间
            Tracker.saveFirstTime();
            Tracker.saveInstallInfo(resp.getRawJson());
            Tracker.saveRetent(resp.getRetent());
            Tracker.updateDate(Tracker.appContext);
        }
    }
}
