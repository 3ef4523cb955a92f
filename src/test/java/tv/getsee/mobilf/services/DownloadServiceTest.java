/*
 * Drives DownloadPlugin and DownloadService end to end under Robolectric against CatalogStandIn.
 * The catalog serves a 300000-byte episode and a "Show S01" folder of three 100000-byte slices of
 * it. Each test first sends "DownloadPlugin initialize" with the downloads folder; the Call it
 * returns keeps collecting progress results, which stateSince scans for a state number. wifi,
 * settings and ShadowStatFs set the network, the cell-network flag and the free space that each
 * refusal depends on. Assertions then look at files on disk, notifications and the service's own
 * fields.
 */
package tv.getsee.mobilf.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import catalog.CatalogStandIn;
import tv.getsee.mobilf.BuildConstants;
import tv.getsee.mobilf.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads through DownloadPlugin and DownloadService, against the catalog stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    /**
     * These are the values of the "state" field in the progress JSON.
     */
    private static final int LOADING = 0;
    private static final int PAUSED = 1;
    private static final int SUCCESSFUL = 2;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final byte[] video = new byte[300000];
    private CatalogStandIn catalog;
    private File downloads;
    private Start h;

    @Before
    public void setUp() throws Exception {
        File served = temp.newFolder("served");
        new Random(5).nextBytes(video);
        Files.write(new File(served, "Show.S01E01.mkv").toPath(), video);
        File season = new File(served, "Show S01");
        season.mkdir();
        for (int episode = 1; episode <= 3; episode++) {
            // Episode n is bytes n*1000 up to n*1000+100000 of the video, so each file differs.
            // For example, episode 2 is bytes 2000 to 101999.
            Files.write(new File(season, "Show.S01E0" + episode + ".mkv").toPath(), Arrays.copyOfRange(video, episode * 1000, episode * 1000 + 100000));
        }
        catalog = CatalogStandIn.start(URI.create(BuildConstants.CatalogServletHost).getPort(), served);
        downloads = temp.newFolder("downloads");
        h = Start.launch();
    }

    @After
    public void tearDown() {
        h.close();
        catalog.stop();
    }

    @Test
    public void downloadRunsToCompletionThenListsPausesResumesAndDeletes() throws Exception {
        wifi();
        // progress is never awaited; its results list keeps growing with each progress result.
        Start.Call progress = h.call("DownloadPlugin initialize " + args(new JSONObject().put("mediaFolder", downloads.getPath())));
        String hash = catalog.infohash("Show.S01E01.mkv");
        // notifications hidden as the app closes come back for later progress, 10 s on
        h.activity().startService(new Intent(h.activity(), DownloadService.class).putExtra("command", "hideNotifications"));
        // 11000 ms is past that delay, so the later notification check sees notifications that are
        // no longer hidden.
        h.pump(11000);

        // Episode 1 with no fileIndex.
        PluginResult started = h.call("DownloadPlugin download " + share(hash, 1, null)).await(30000);
        assertEquals("\"Загрузка началась!\"", started.getMessage());
        // A SUCCESSFUL state must arrive within 60 s, and a LOADING state must be among the
        // results too.
        assertTrue(h.until(60000, () -> stateSince(progress, 0, SUCCESSFUL)));
        assertTrue(stateSince(progress, 0, LOADING));
        File done = new File(downloads, "Show.S01E01.mkv");
        // the finished alert may come before libtorrent's disk cache reaches the file
        assertTrue(h.until(30000, () -> Arrays.equals(video, read(done))));
        assertTrue(notificationText().contains("Загрузка Show завершена"));
        // the plug-in writes the resume data where the service looks for it
        File resume = new File(h.service(DownloadService.class).getExternalCacheDir(), new File(hash, "resume").getAbsolutePath());
        assertTrue(h.until(30000, resume::exists));

        Start.Call list = h.call("DownloadPlugin listFiles []");
        assertTrue(h.until(30000, () -> !list.results.isEmpty()));
        // The first listFiles result is a JSON array whose first entry carries the hash and the
        // full 300000-byte length.
        JSONArray listed = new JSONArray(list.results.get(0).getMessage());
        assertEquals(hash, listed.getJSONObject(0).getString("infohash"));
        assertEquals(video.length, listed.getJSONObject(0).getLong("length"));

        // A second download of the same finished hash, this time by fileIndex 0, is refused with
        // ERROR.
        PluginResult again = h.call("DownloadPlugin download " + share(hash, null, 0)).await(30000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.getStatus());

        // a finished torrent's state broadcasts race with libtorrent's alerts; the torrent itself tells
        String infohash = args(new JSONObject().put("infohash", hash));
        TorrentHandle torrent = h.service(DownloadService.class).sessionManager.find(new Sha1Hash(hash));
        // before limits the PAUSED search to results sent after this pauseResume.
        int before = progress.results.size();
        h.call("DownloadPlugin pauseResume " + infohash);
        assertTrue(h.until(30000, () -> stateSince(progress, before, PAUSED) && torrent.status().isPaused()));
        // A second pauseResume must toggle the torrent back to running.
        h.call("DownloadPlugin pauseResume " + infohash);
        assertTrue(h.until(30000, () -> !torrent.status().isPaused()));

        // deleteFile must answer OK and remove the file from disk.
        assertEquals(OK, h.call("DownloadPlugin deleteFile " + infohash).await(30000).getStatus());
        assertTrue(h.until(30000, () -> !done.exists()));

        // a stopped service lets its session and scheduler go
        DownloadService service = h.service(DownloadService.class);
        h.call("DownloadPlugin stopService []");
        assertTrue(h.until(30000, () -> h.service(DownloadService.class) == null));
        assertFalse(service.sessionManager.isRunning());
        assertTrue(service.scheduler.isShutdown());
    }

    @Test
    public void downloadOfOneEpisodeOfASeriesWritesAndListsOnlyThatFile() throws Exception {
        Start.Call progress = h.call("DownloadPlugin initialize " + args(new JSONObject().put("mediaFolder", downloads.getPath())));
        // There is no wifi here, so useCellNetwork must be on for the download to start.
        settings(new JSONObject().put("useCellNetwork", true));
        String hash = catalog.infohash("Show S01");

        // Episode 2 of the season torrent.
        PluginResult started = h.call("DownloadPlugin download " + share(hash, 2, null)).await(30000);
        assertEquals("\"Загрузка началась!\"", started.getMessage());
        assertTrue(h.until(60000, () -> stateSince(progress, 0, SUCCESSFUL)));
        File season = new File(downloads, "Show S01");
        File episode = new File(season, "Show.S01E02.mkv");
        // The episode must equal bytes 2000 to 101999 and be the only file in the folder, so the
        // other two episodes are never written.
        assertTrue(h.until(30000, () -> Arrays.equals(Arrays.copyOfRange(video, 2000, 102000), read(episode))));
        assertEquals(Arrays.asList(episode.getName()), Arrays.asList(season.list()));

        Start.Call list = h.call("DownloadPlugin listFiles []");
        assertTrue(h.until(30000, () -> !list.results.isEmpty()));
        JSONArray listed = new JSONArray(list.results.get(0).getMessage());
        assertEquals(1, listed.length());
        // fileName is the path inside the torrent, folder included.
        assertEquals("Show S01/Show.S01E02.mkv", listed.getJSONObject(0).getJSONObject("attrs").getString("fileName"));
    }

    @Test
    public void downloadAnswersEachRefusal() throws Exception {
        h.call("DownloadPlugin initialize " + args(new JSONObject().put("mediaFolder", downloads.getPath())));
        String hash = catalog.infohash("Show.S01E01.mkv");

        // Robolectric's active network is mobile, not allowed without useCellNetwork
        PluginResult refused = h.call("DownloadPlugin download " + share(hash, 1, null)).await(30000);
        // The refusal is INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), refused.getStatus());

        settings(new JSONObject().put("useCellNetwork", true));
        // Episode 7 matches no file name, so the answer is the torrent's file list.
        PluginResult names = h.call("DownloadPlugin download " + share(hash, 7, null)).await(30000);
        assertEquals(OK, names.getStatus());
        assertEquals("[{\"text\":\"Show.S01E01.mkv\",\"value\":0}]", names.getMessage());

        // Ten free blocks of 100 are too little for the 300000-byte file.
        ShadowStatFs.registerStats(downloads, 100, 10, 10);
        PluginResult noSpace = h.call("DownloadPlugin download " + share(hash, 1, null)).await(30000);
        assertEquals("\"Недостаточно места для загрузки\"", noSpace.getMessage());

        // a media folder that can't be made is answered before the space check
        File notAFolder = temp.newFile("notAFolder");
        // mediaFolder now points at a regular file. The wait holds until the service has taken the
        // new path.
        h.call("DownloadPlugin settings " + args(new JSONObject().put("useCellNetwork", true).put("mediaFolder", notAFolder.getPath())));
        assertTrue(h.until(30000, () -> notAFolder.getPath().equals(h.service(DownloadService.class).mediaFolder)));
        PluginResult noFolder = h.call("DownloadPlugin download " + share(hash, 1, null)).await(30000);
        assertEquals("\"Папка для загрузок недоступна\"", noFolder.getMessage());

        // external_downloader hands the download to another app, which must show up as a chooser.
        settings(new JSONObject().put("useCellNetwork", true).put("downloader", "external_downloader"));
        PluginResult external = h.call("DownloadPlugin download " + share(hash, 1, null)).await(30000);
        assertEquals("\"Передано стороннему приложению\"", external.getMessage());
        List<Intent> activities = h.startedActivities();
        assertTrue(h.until(15000, () -> !activities.isEmpty()));
        assertEquals(Intent.ACTION_CHOOSER, activities.get(activities.size() - 1).getAction());
    }

    @Test
    public void downloadOfATorrentFoundNowhereAnswersError() throws Exception {
        wifi();
        h.call("DownloadPlugin initialize " + args(new JSONObject().put("mediaFolder", downloads.getPath())));
        // not in the catalog cache; the magnet link is tried for 90 s
        PluginResult error = h.call("DownloadPlugin download " + share("00112233445566778899AABBCCDDEEFF00112233", 1, null)).await(150000);
        assertNotNull(error);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        // The error message names the share's rusName.
        assertTrue(error.getMessage().contains("Show"));
    }

    private static void wifi() {
        // Robolectric then reports a connected Wi-Fi network as active, so downloads are allowed
        // without useCellNetwork.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * "settings" reaches the service on a pool thread; the next call waits until it is applied.
     */
    private void settings(JSONObject properties) throws Exception {
        // mediaFolder is always reset to downloads. The wait requires useCellNetwork to become
        // true, so every caller must send it as true or the assert fails.
        properties.put("mediaFolder", downloads.getPath());
        boolean external = properties.has("downloader");
        h.call("DownloadPlugin settings " + args(properties));
        assertTrue(h.until(30000, () -> h.service(DownloadService.class).useCellNetwork.get()
                && h.service(DownloadService.class).useExternalDownloader.get() == external));
    }

    private static String args(JSONObject object) {
        // Cordova arguments are a JSON array holding the object as one string element.
        return new JSONArray().put(object.toString()).toString();
    }

    private static String share(String infohash, Integer episode, Integer fileIndex) throws Exception {
        // attrs goes in as a string. A null episode or fileIndex makes JSONObject.put drop the
        // key.
        JSONObject attrs = new JSONObject().put("fileShare", 7).put("type", 1).put("rusName", "Show");
        return args(new JSONObject().put("infohash", infohash).put("episode", episode).put("fileIndex", fileIndex)
                .put("attrs", attrs.toString()));
    }

    private static boolean stateSince(Start.Call progress, int from, int state) {
        for (PluginResult result : progress.results.subList(from, progress.results.size())) {
            // The pattern matches a JSON object message with "state": followed by the number and
            // then a comma or closing brace. For example, state 2 matches {"state":2,…} but not
            // "state":21.
            if (result.getMessage().matches("\\{.*\"state\":" + state + "[,}].*")) {
                return true;
            }
        }
        return false;
    }

    private static byte[] read(File file) {
        try {
            // read is used inside until conditions, whose lambdas can't throw checked exceptions.
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Joins the EXTRA_TEXT of every posted notification, one per line, so one contains call
     * searches them all.
     */
    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder text = new StringBuilder();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            text.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return text.toString();
    }
}
