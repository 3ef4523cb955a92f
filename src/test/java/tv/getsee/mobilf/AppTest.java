/*
 * Robolectric tests that drive the app through the Start harness. Each test launches the main
 * activity and sends plugin calls as text: plugin name, action, then a JSON argument array. They
 * then check the answers, started intents, local broadcasts, services and files left behind. The
 * last test also checks Utils and ContentType helpers directly.
 */
package tv.getsee.mobilf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.getsee.mobilf.ads.BannerTypeEnum;
import tv.getsee.mobilf.content.ContentType;
import tv.getsee.mobilf.download.DownloadPlugin;
import tv.getsee.mobilf.media.MediaPlugin;
import tv.getsee.mobilf.services.DownloadService;
import tv.getsee.mobilf.services.TorrentStreamerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App start, resume and destroy, and the small MediaPlugin calls, as the start harness runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * getStatus returns an int, so the OK enum is compared by its ordinal.
     */
    private static int ok() {
        return PluginResult.Status.OK.ordinal();
    }

    @Test
    public void launchLoadsConfigAndAnswersPluginCall() throws Exception {
        Start h = Start.launch();
        // The launched activity carries the launcher category, as a home-screen start would.
        assertTrue(h.activity().getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("file:///android_asset/www/index.html", h.webView().getUrl());

        // The first plugin call answers with the default media folder path.
        PluginResult result = h.call("MediaPlugin defaultMediaFolder []").await(20000);
        File mediaDir = Utils.getDefaultMediaDir(h.activity());
        assertEquals(ok(), result.getStatus());
        assertEquals(mediaDir.getAbsolutePath(), result.getStrMessage());
        // Launch has started file logging under the media folder by the time this call answers.
        assertTrue(new File(mediaDir, "logs/tmp/applog.log").isFile());
        // The first activity started after launch is the permission request.
        assertTrue(h.startedActivities().get(0).getAction().endsWith("REQUEST_PERMISSIONS"));

        AlarmManager alarms = (AlarmManager) h.activity().getSystemService(Context.ALARM_SERVICE);
        // No alarm exists at launch; one appears only after 30 s of main-looper time, so a delayed
        // task sets it.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // idleFor advances the paused looper's clock and runs every task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void resumeReachesPluginsAndStopsIdleStreamer() {
        Start h = Start.launch();
        // The initialize call stays open, and its results list grows with each forwarded progress
        // message.
        Start.Call progress = h.call("DownloadPlugin initialize [\"{}\"]");
        h.activity().onPause();
        // Sent while paused, so the check below expects nothing to be forwarded.
        sendProgress(h, "[{\"n\":1}]");
        assertTrue(progress.results.isEmpty());
        // Launch events are dropped so the later service check sees only what followed the resume.
        h.events().clear();
        h.activity().onResume();
        // Only this post-resume message may reach the call, which leaves exactly one result, the
        // one with n 2.
        sendProgress(h, "[{\"n\":2}]");
        assertTrue(h.until(20000, () -> progress.results.size() == 1));
        assertEquals("{\"n\":2}", progress.results.get(0).getMessage());
        // Resume also ends the streaming service.
        assertTrue(h.until(20000, () -> h.events().contains("service destroyed " + TorrentStreamerService.class.getName())));
        h.close();
        assertTrue(h.activity().isDestroyed());
    }

    private static void sendProgress(Start h, String array) {
        // Shaped like a DownloadService message: the download service action, command send and the
        // JSON array to forward.
        Intent intent = new Intent(DownloadPlugin.TV_GETSEE_MOBILE_SERVICES_DOWNLOAD_SERVICE)
                .putExtra("command", "send").putExtra("jsonArray", array);
        // LocalBroadcastManager delivers through the main looper, so the harness is pumped for 200
        // ms before anything is checked.
        LocalBroadcastManager.getInstance(h.activity()).sendBroadcast(intent);
        h.pump(200);
    }

    @Test
    public void stopServiceCommandStopsDownloadService() {
        Start h = Start.launch();
        // The settings call alone is enough to bring DownloadService up.
        h.call("DownloadPlugin settings [\"{}\"]");
        assertTrue(h.until(20000, () -> h.service(DownloadService.class) != null));
        h.call("DownloadPlugin stopService []");
        assertTrue(h.until(20000, () -> h.service(DownloadService.class) == null));
    }

    @Test
    public void openUrlRemembersThePickedBrowser() throws Exception {
        Start h = Start.launch();
        // The first URL goes through the browser chooser, which picks Start.BROWSER, and the
        // choice is saved in the download database as browser_name.
        assertEquals(ok(), h.call("MediaPlugin openUrl [\"http://127.0.0.1/a\"]").await(20000).getStatus());
        assertEquals(Start.BROWSER, last(h).getComponent());
        assertEquals(Uri.parse("http://127.0.0.1/a"), last(h).getData());
        // Stored as the component's short flattened form, package before class.
        assertEquals("org.browser/.Main", new DBDownloadInfoHelper(h.activity()).getProperty("browser_name"));

        // the remembered browser is started at once, without the picker
        assertEquals(ok(), h.call("MediaPlugin openUrl [\"http://127.0.0.1/b\"]").await(20000).getStatus());
        assertEquals(Intent.ACTION_VIEW, last(h).getAction());
        assertEquals(Start.BROWSER, last(h).getComponent());
        assertEquals(Uri.parse("http://127.0.0.1/b"), last(h).getData());
    }

    private static Intent last(Start h) {
        // The most recently started activity; this throws if none has been started.
        return h.startedActivities().get(h.startedActivities().size() - 1);
    }

    @Test
    public void postbackAndBannerAndConstants() throws Exception {
        Start h = Start.launch();
        // The single argument is itself JSON text, hence the double escaping.
        h.call("MediaPlugin postback_json [\"{\\\"GET_utm_source\\\":\\\"promo\\\"}\"]");
        assertEquals("promo", MediaPlugin.UTM_SOURCE);
        // The raw postback JSON is also written to a file in the media folder.
        assertEquals("{\"GET_utm_source\":\"promo\"}", FileUtils.readFileToString(
                new File(Utils.getDefaultMediaDir(h.activity()), "postback_json"), StandardCharsets.UTF_8));
        PluginResult installId = h.call("MediaPlugin getPostbackData []").await(20000);
        assertEquals("1001", installId.getMessage());

        assertEquals(ok(), h.call("MediaPlugin showBanner [{\"obj_id\":\"mobster\",\"place\":\"top\",\"skip\":\"null\"}]").await(20000).getStatus());
        // The banner command is the last local broadcast sent.
        Intent banner = h.localBroadcasts().get(h.localBroadcasts().size() - 1);
        assertEquals(BannerTypeEnum.Mobster.showCommandName, banner.getStringExtra("command"));
        assertEquals("top", banner.getStringExtra("place"));
        // The string "null" for skip becomes an extra that is present but holds null.
        assertTrue(banner.hasExtra("skip"));
        assertNull(banner.getStringExtra("skip"));

        assertEquals(ok(), h.call("MediaPlugin sendConstants [[\"2.5\"]]").await(20000).getStatus());
        // The first element of the constants array is stored as devicePixelRatio.
        assertEquals("2.5", GetseeApp.getConstant("devicePixelRatio"));
        // minimizeApp sends no answer, so its results list stays empty.
        assertTrue(h.call("MediaPlugin minimizeApp []").results.isEmpty());
        assertEquals("false", h.call("MediaPlugin isCurrentDeviceTv []").await(20000).getMessage());
    }

    @Test
    public void isCurrentDeviceTvOnATelevision() {
        Start h = Start.launch();
        UiModeManager uiMode = (UiModeManager) h.activity().getSystemService(Context.UI_MODE_SERVICE);
        // Switching the UI mode type to television flips the answer to true.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals("true", h.call("MediaPlugin isCurrentDeviceTv []").await(20000).getMessage());
    }

    @Test
    public void helpersForCallers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Id 1 maps to SERIES, while an unmapped id such as 4 gives an empty string.
        assertEquals("SERIES", ContentType.getContentTypeById(1));
        assertEquals("", ContentType.getContentTypeById(4));

        File file = new File(Utils.getDefaultMediaDir(context), "book.PDF");
        FileUtils.writeStringToFile(file, "text", StandardCharsets.UTF_8);
        // The file is shared through a content URI that the resolver can open.
        Uri uri = Utils.getUriFromFile(context, file);
        assertEquals("content", uri.getScheme());
        assertEquals("tv.getsee.mobilf.tv.getsee.mobilf.provider", uri.getAuthority());
        assertEquals("text", new String(FileUtils.readFileToByteArray(file), StandardCharsets.UTF_8));
        assertNotNull(context.getContentResolver().openInputStream(uri));

        assertEquals("application/pdf", Utils.getMimeType(file.getName()));
        assertEquals("application/*", Utils.getMimeType("a.mkv"));
        assertEquals("application/*", Utils.getMimeType("README"));
        // Binary units: 1536 / 1024 = 1.5 gives 1.50 Кб, and 2 GiB plus one byte still shows 2.00
        // Гб.
        assertEquals("1.50 Кб", Utils.bytesToReadable(1536));
        assertEquals("2.00 Гб", Utils.bytesToReadable(2L * 1024 * 1024 * 1024 + 1));
        assertEquals("/sdcard/a.mp4", Utils.getFile("file:///sdcard/a.mp4").getPath());
        assertNull(Utils.getFile("http://host/a.mp4"));
        JSONObject json = new JSONObject("{\"a\":null,\"n\":5}");
        // A JSON null counts as absent, so optString falls back to the default and optLong gives
        // null.
        assertEquals("x", Utils.optString(json, "a", "x"));
        assertNull(Utils.optLong(json, "a"));
        assertEquals(Long.valueOf(5), Utils.optLong(json, "n"));
        // The checksum is the file's CRC32 as a decimal string; a missing file gives text starting
        // with Error instead of throwing.
        assertEquals(Long.toString(FileUtils.checksumCRC32(file)), Utils.getFileChecksum(file));
        assertTrue(Utils.getFileChecksum(new File("missing")).startsWith("Error"));
        // The device description needs an activity, so the harness is launched only here.
        Start h = Start.launch();
        assertTrue(Utils.getDeviceDescription(h.activity()).contains(" Android "));
    }
}
