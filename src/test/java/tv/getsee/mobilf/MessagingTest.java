/*
 * Tests the app's analytics logging, push-token reporting, subscription notifications and TV
 * recommendations under Robolectric. Each test drives the app through the Start harness: it
 * launches the activity, sends MediaPlugin calls, and pumps the main looper until the expected
 * notification or event appears. Logged analytics events are read from FlurryAgent.loggedEvents,
 * and posted notifications from the shadow NotificationManager. A test that needs catalog media
 * starts a CatalogStandIn first, and stopCatalogAndWorker shuts it down after each test.
 */
package tv.getsee.mobilf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import catalog.CatalogStandIn;
import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import tv.getsee.mobilf.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobilf.download.jlibtorrent.DownloadState;
import tv.getsee.mobilf.flurry.GsFlurryMessagingListener;
import tv.getsee.mobilf.tv.recommendations.RecommendationReceiver;
import tv.getsee.mobilf.workers.NotificationWorker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Analytics and the push token, launch from a notification, subscription notifications and TV
 * recommendations.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * PluginResult.getStatus returns the status ordinal as an int, so the expected value is
     * compared in the same form.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Snapshot of the event count when this test instance is built; logged reads only entries from
     * this index on, so events already in the list are ignored.
     */
    private final int firstEvent = FlurryAgent.loggedEvents().size();
    private CatalogStandIn catalog;

    @After
    public void stopCatalogAndWorker() {
        // Runs after every test. It stops the notification worker, and stops the catalog only for
        // tests that called startCatalog; in the other tests catalog stays null.
        NotificationWorker.stop(app);
        if (catalog != null) {
            catalog.stop();
        }
    }

    /** How many events logged by this test hold all the parts. */
    private int logged(String... parts) {
        List<String> events = FlurryAgent.loggedEvents();
        int count = 0;
        // For example, logged("Menu {", "eventValue=5.0") counts this test's events whose text
        // contains both substrings.
        for (String event : events.subList(firstEvent, events.size())) {
            boolean all = true;
            for (String part : parts) {
                // The &= means every part must occur in the event; with no parts at all, every
                // event counts.
                all &= event.contains(part);
            }
            count += all ? 1 : 0;
        }
        return count;
    }

    /** Starts the catalog stand-in serving one small file per name; anthology ids follow the name order. */
    private void startCatalog(String... names) throws Exception {
        File media = tmp.newFolder();
        for (String name : names) {
            // Each file's content is its own name in UTF-8, so "a.mp4" holds the five bytes of
            // "a.mp4".
            Files.write(new File(media, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        // The port comes from BuildConstants.CatalogServletHost, so the app's catalog requests
        // reach this server.
        catalog = CatalogStandIn.start(URI.create(BuildConstants.CatalogServletHost).getPort(), media);
    }

    @Test
    public void eventsReachAnalyticsAndThePushTokenIsReportedOnce() throws Exception {
        Start h = Start.launch();
        h.call("MediaPlugin logEvent [\"Play\", {\"film\":\"x\"}]");
        assertEquals(OK, h.call("MediaPlugin gaLogEvent [\"Menu\", 5]").await(15000).getStatus());
        assertEquals(OK, h.call("MediaPlugin gaBusinessEvent [\"42\", 2, \"b7\", \"null\", \"Buy\"]")
                .await(15000).getStatus());
        // Besides the name and parameter, the Play event must carry a utm_source entry.
        assertEquals(1, logged("Play {", "film=x", "utm_source="));
        assertEquals(1, logged("Menu {", "eventValue=5.0"));
        assertEquals(1, logged("Android:Buy:42 {", "bannerId=b7", "amount=2"));

        // instance ID -> messaging -> listener, which stores it
        assertTrue(h.until(30000, () -> h.call("MediaPlugin getItem [\"flurry-token\"]").await(15000)
                .getStrMessage() != null));
        // Read again only after until has seen a non-null value, so token is the stored push
        // token.
        String token = h.call("MediaPlugin getItem [\"flurry-token\"]").await(15000).getStrMessage();
        h.call("MediaPlugin setItem [\"uuid\", \"u-1\"]").await(15000);
        h.call("MediaPlugin setItem [\"uuid\", \"u-1\"]").await(15000);
        h.close();
        Start again = Start.launch();
        again.call("MediaPlugin setItem [\"uuid\", \"u-1\"]").await(15000);
        assertEquals(1, logged("push::flurry::token", "flurry-token=" + token, "uuid=u-1"));
        again.close();
    }

    @Test
    public void tappedSubscriptionNotificationAndFlurryClickReachTheApp() throws Exception {
        startCatalog("a.mp4");
        Start h = Start.launch();
        // With a plain launcher intent there is no notification data, so the command is "none".
        assertEquals("{\"command\":\"none\"}",
                h.call("MediaPlugin getDataFromNotification []").await(15000).getMessage());
        // Arguments are a list of uuids and a JSON string of anthology ids; this test expects
        // notification 30001 for anthology 1.
        h.call("MediaPlugin startNotificationService [[\"u-1\"], \"[1]\"]").await(15000);
        assertTrue(h.until(20000, () -> notifications.getNotification(30001) != null));
        // The intent saved in the notification's PendingIntent is what a tap would deliver, so
        // relaunching with it stands for the user tapping.
        Intent tap = shadowOf(notifications.getNotification(30001).contentIntent).getSavedIntent();
        h.close();

        Start tapped = Start.launch(tap);
        JSONObject data = new JSONObject(tapped.call("MediaPlugin getDataFromNotification []").await(15000).getMessage());
        assertEquals("openAnthology", data.getString("command"));
        assertEquals("{\"id\":1}", data.getString("data"));
        // Opening the app from the tap must cancel the notification and log one click for
        // anthology 1.
        assertNull(notifications.getNotification(30001));
        assertEquals(1, logged("Android:Notification:Click:Subscription", "anthologyId=1"));

        // A Flurry click carrying id 7 must make the app start an activity whose anthologyId extra
        // is "7"; pump(0) lets the harness record that start.
        new GsFlurryMessagingListener(app).onNotificationClicked(new FlurryMessage(Collections.singletonMap("id", "7")));
        tapped.pump(0);
        List<Intent> started = tapped.startedActivities();
        assertEquals("7", started.get(started.size() - 1).getStringExtra("anthologyId"));
        tapped.close();
    }

    @Test
    public void subscriptionNewsIsPostedOnceAndStopRemovesIt() throws Exception {
        startCatalog("a.mp4", "b.mp4");
        Start h = Start.launch();
        assertEquals(OK, h.call("MediaPlugin startNotificationService [[\"u-1\"], \"[1]\"]").await(15000).getStatus());
        assertTrue(h.until(20000, () -> notifications.getNotification(30001) != null));
        Notification first = notifications.getNotification(30001);
        assertEquals("a.mp4", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Anthology 2 is added. Only notification 30002 is expected to appear, and assertSame
        // checks that 30001 is the same object, not a repost.
        h.call("MediaPlugin startNotificationService [[\"u-1\"], \"[1,2]\"]").await(15000);
        assertTrue(h.until(20000, () -> notifications.getNotification(30002) != null));
        assertSame(first, notifications.getNotification(30001));

        // The result is not awaited; the pump(0) inside call has already let the stop remove every
        // notification.
        h.call("MediaPlugin stopNotificationService []");
        assertEquals(0, notifications.size());
        h.close();
    }

    @Test
    public void finishedDownloadsAreRecommendedOnlyOnATv() throws Exception {
        Start h = Start.launch();
        DBDownloadInfoHelper db = new DBDownloadInfoHelper(app);
        for (DownloadState state : new DownloadState[]{DownloadState.SUCCESSFUL, DownloadState.LOADING}) {
            // Hashes "AB0" and "AB5"-style ids differ per state, and rusName is set to the state's
            // name so each title shows which download it came from.
            DownloadInfo info = new DownloadInfo("AB" + state.ordinal(), 10);
            info.setAttrs("{\"rusName\":\"" + state + "\"}");
            info.setDownloadState(state);
            db.persist(info);
        }
        RecommendationReceiver.scheduleRecommendationUpdate(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // First firing happens while the UI mode is not television, so no recommendation may be
        // posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        h.pump(0);
        assertEquals(0, notifications.size());

        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // After switching to TV mode, the next scheduled alarm is fired again. Only the SUCCESSFUL
        // download may be recommended, opening MainGetseeActivity.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(h.until(15000, () -> notifications.size() > 0));
        assertEquals(1, notifications.size());
        Notification recommendation = notifications.getAllNotifications().get(0);
        assertEquals("SUCCESSFUL", recommendation.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainGetseeActivity.class.getName(),
                shadowOf(recommendation.contentIntent).getSavedIntent().getComponent().getClassName());
        h.close();
    }
}
