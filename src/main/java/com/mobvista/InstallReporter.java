/*
 * Sends the install request off the calling thread. sendInstall stores the caller's Handler on the
 * instance, builds the install URL from the server base and the query string, and hands an
 * InstallTask to a shared single-thread scheduler. httpGet does the plain GET that the task uses.
 * It returns the body text only for a 200 status, and null otherwise.
 */
package com.mobvista;

import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class InstallReporter {
    /**
     * One worker thread is shared by every instance, so install requests run one after another
     * rather than in parallel.
     */
    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    Handler handler;

    public final void sendInstall(String qs, Handler newHandle) {
        // The handler is stored before scheduling because the task reads it from this instance
        // when it finishes. A later call on the same instance replaces it.
        handler = newHandle;
        String url = Tracker.serverUrl() + "/install?" + qs;
        // A delay of zero just queues the task to run as soon as the worker thread is free.
        executor.schedule(new InstallTask(this, url), 0, TimeUnit.SECONDS);
    }

    static String httpGet(String url) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        HttpParams params = httpClient.getParams();
        // This timeout, in milliseconds, covers only opening the connection; no read timeout is
        // set here.
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

        // Execute the HTTP Request
        try {
            HttpResponse response = httpClient.execute(httpGet);
            System.out.println(response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early null return for a non-200 status, so each
            // call's client releases its connections.
            httpClient.getConnectionManager().shutdown();
        }
        // Reached only when execute or reading the entity threw.
        return null;
    }
}
