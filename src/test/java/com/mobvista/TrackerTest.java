/*
 * Robolectric tests that run the tracker's install report and retention ping against a local
 * TrackingServer, then check the requests it received and what ended up in the default
 * SharedPreferences. setUp gives each test a new server and points the tracker at it through the
 * "tracker.server" system property. The tracker answers off the test thread, so await polls a
 * condition and idles the main looper between polls, letting messages posted to that looper run.
 * saveInstall fakes an earlier install so that RetentTask can be run directly.
 */
package com.mobvista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ExampleActivity;
import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private TrackingServer server;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new TrackingServer();
        // Set before any tracking call so the tracker sends to this test's server port.
        System.setProperty("tracker.server", server.url());
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Tracker.appContext = app;
        // Cleared before each test so that state left by an earlier test cannot block a new run.
        Tracker.busy = false;
    }

    @After
    public void tearDown() {
        // Frees the port, since each test starts its own server.
        server.stop();
    }

    @Test
    public void installReportSavesTheServersReply() throws Exception {
        // Building the activity runs its onCreate, which calls conversionTrack with CAMPAIGN_UUID.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // The "retent" key is taken as the sign that the install reply has been saved.
        await(() -> prefs.contains("retent"));

        assertEquals(1, server.requests.size());
        URI request = server.requests.get(0);
        assertEquals("/install", request.getPath());
        Map<String, String> query = TrackingServer.query(request);
        assertEquals(ExampleActivity.CAMPAIGN_UUID, query.get("mobvista_campuuid"));
        // The sign is expected to be the MD5 hex of the campaign id, an underscore and the time
        // parameter, as in md5("camp-1_1").
        assertEquals(md5(ExampleActivity.CAMPAIGN_UUID + "_" + query.get("time")), query.get("sign"));
        String reply = prefs.getString("install_info", null);
        assertEquals(ExampleActivity.CAMPAIGN_UUID, TrackerResponse.parse(reply).getCampaignId());
        assertEquals(query.get("time"), new JSONObject(reply).getString("mv_time"));
        // The default of 2 makes a missing key fail instead of passing.
        assertEquals(1, prefs.getInt("retent", 2));
        assertTrue(prefs.getLong("firstime", 0) > 0);
        assertEquals(Tracker.getCurrentDate(), prefs.getString("date", null));
        System.out.println("saved: " + prefs.getAll());
    }

    @Test
    public void installIsReportedWhenThePhoneIdCannotBeRead() throws Exception {
        // Denies READ_PHONE_STATE. The install must still be sent, with an empty phone id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Tracker.conversionTrack(app, "camp-1");
        await(() -> prefs.contains("retent"));
        Map<String, String> query = TrackingServer.query(server.requests.get(0));
        assertEquals("camp-1", query.get("mobvista_campuuid"));
        assertEquals("", query.get("mobvista_phoneid"));
    }

    @Test
    public void retentionPingIsSentOnceADayWithinMvDays() throws Exception {
        // A saved install whose date lies long before today, so today's ping is still due.
        saveInstall(1, 1, "Jan 1, 2000");
        // With install_info saved, the call is expected to send /retent and take the campaign from
        // the saved reply (camp-1), not from this argument.
        Tracker.conversionTrack(app, "ignored");
        await(() -> Tracker.getCurrentDate().equals(prefs.getString("date", null)));

        assertEquals(1, server.requests.size());
        URI ping = server.requests.get(0);
        assertEquals("/retent", ping.getPath());
        Map<String, String> query = TrackingServer.query(ping);
        assertEquals("tid-1", query.get("mv_tid"));
        assertEquals("camp-1", query.get("mobvista_campuuid"));

        // Date is now today, so no ping is expected.
        new RetentTask(app, "ignored").run(); // the same day
        saveInstall(1, 8, "Jan 1, 2000"); // past mv_days
        new RetentTask(app, "ignored").run();
        saveInstall(0, 1, "Jan 1, 2000"); // the reply said retent 0
        new RetentTask(app, "ignored").run();
        // Still only the first ping: none of the three runs above sent anything.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void failedRepliesSaveNothing() throws Exception {
        // Every reply, to /install and to /retent, now has status 500.
        server.status = 500;
        Tracker.conversionTrack(app, "camp-1");
        await(() -> server.requests.size() == 1);
        // There is no condition to wait on, so the test sleeps and then idles so that any late
        // write would show up.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());

        saveInstall(1, 1, "Jan 1, 2000"); // the failed install left the tracker free to run again
        new RetentTask(app, "ignored").run();
        assertEquals(2, server.requests.size());
        // The ping got a 500, so the stored date is expected to stay unchanged.
        assertEquals("Jan 1, 2000", prefs.getString("date", null));

        prefs.edit().clear().commit();
        assertNull(TrackerResponse.parse("<html>not json</html>"));
        // An INSTALL_SUCCESS message with a null reply must not write anything.
        Tracker.handler.obtainMessage(Tracker.INSTALL_SUCCESS, null).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void missingArgumentsSendNothing() throws Exception {
        Tracker.conversionTrack(app, null);
        Tracker.conversionTrack(null, "camp-1");
        // Nothing should happen, so a fixed wait replaces await.
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());
        assertTrue(prefs.getAll().isEmpty());
    }

    /**
     * Writes the keys an install leaves behind: the reply (mv_days 7), retent, the last ping date,
     * and firstime set daysAgo days back. commit is synchronous, so the next RetentTask sees the
     * values.
     */
    private void saveInstall(int retent, int daysAgo, String date) {
        String reply = "{\"retent\":" + retent + ",\"mv_campid\":\"camp-1\",\"mv_time\":1,\"mv_tid\":\"tid-1\","
                + "\"mv_cb\":\"cb\",\"mv_country\":\"ZZ\",\"mv_days\":7}";
        prefs.edit().putString("install_info", reply).putInt("retent", retent).putString("date", date)
                .putLong("firstime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)).commit();
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), and fails the test if the condition never
     * holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        // Signum 1 reads the digest as unsigned, and %032x keeps leading zero bytes, so a digest
        // starting 0x0a gives "0a…".
        return String.format("%032x", new BigInteger(1, digest));
    }
}
