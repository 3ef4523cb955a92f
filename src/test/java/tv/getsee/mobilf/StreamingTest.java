/*
 * Exercises MediaPlugin's playVideo end to end under Robolectric. Each test serves a folder of
 * generated files through CatalogStandIn, launches the app with Start, and sends plug-in calls as
 * "Plugin action jsonArgs" strings. It then checks the PluginResults, the started chooser intents,
 * the local broadcasts and whether TorrentStreamerService is still running. setUp must run first,
 * since every test uses the catalog's infohashes and the media folder it builds. The helpers play
 * and share build the four playVideo arguments, choosers unwraps the player intents in start
 * order, and get fetches a stream URL with an optional Range header.
 */
package tv.getsee.mobilf;

import android.content.Intent;
import android.net.Uri;

import com.frostwire.jlibtorrent.TorrentBuilder;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
import org.robolectric.shadows.ShadowStatFs;

import catalog.CatalogStandIn;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobilf.download.jlibtorrent.DownloadState;
import tv.getsee.mobilf.media.MediaPlugin;
import tv.getsee.mobilf.services.TorrentStreamerService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * MediaPlugin playVideo streaming a torrent through TorrentStreamerService and the stream server,
 * or playing a finished download, against the catalog stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    /**
     * Statuses are compared as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * 700000 bytes from a fixed seed stand for the movie, so the streamed body and its tail can be
     * checked byte for byte, and the files are the same on every run.
     */
    private final byte[] video = new byte[700000];
    private CatalogStandIn catalog;
    private File media;
    private Start h;

    @Before
    public void setUp() throws Exception {
        // The catalog serves Movie.mkv and Extras.mkv as single files and Docs as a folder of two
        // files; tests get each torrent's hash by name through catalog.infohash.
        File served = temp.newFolder("served");
        new Random(9).nextBytes(video);
        Files.write(new File(served, "Movie.mkv").toPath(), video);
        Files.write(new File(served, "Extras.mkv").toPath(), new byte[1000]);
        File docs = new File(served, "Docs");
        docs.mkdir();
        Files.write(new File(docs, "Guide.pdf").toPath(), new byte[1000]);
        Files.write(new File(docs, "Notes.txt").toPath(), new byte[1000]);
        // The catalog takes the port of BuildConstants.CatalogServletHost, the same URL that play
        // passes as baseUrl.
        catalog = CatalogStandIn.start(URI.create(BuildConstants.CatalogServletHost).getPort(), served);
        // media is the mediaFolder sent with every playVideo; the no-space case registers StatFs
        // figures for exactly this path.
        media = temp.newFolder("media");
        h = Start.launch();
    }

    @After
    public void tearDown() {
        h.close();
        catalog.stop();
    }

    @Test
    public void streamsToPlayerOnceAdsFinishedUntilCancelled() throws Exception {
        Start.Call call = play(share(catalog.infohash("Movie.mkv")));
        PluginResult done = call.await(60000);
        assertEquals(OK, done.getStatus());
        // Every result except the last is progress: the first carries "0", and each keeps the
        // callback and carries a number below 100; the last one is OK.
        List<PluginResult> progress = call.results.subList(0, call.results.size() - 1);
        assertEquals("0", progress.get(0).getMessage());
        for (PluginResult result : progress) {
            assertTrue(result.getKeepCallback() && Integer.parseInt(result.getMessage()) < 100);
        }
        // For two and a half seconds without adsFinished no chooser may start, even though the
        // stream is ready.
        h.pump(2500);
        assertTrue("no player before the ads end", choosers().isEmpty());

        h.call("MediaPlugin adsFinished []");
        assertTrue(h.until(30000, () -> !choosers().isEmpty()));
        Intent player = choosers().get(0);
        assertEquals("video/*", player.getType());
        String url = player.getDataString();
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/"));
        assertArrayEquals(video, get(url, null));
        // Asking for "bytes=650000-" from a 700000-byte file must return exactly the last 50000
        // bytes, offsets 650000 to 699999.
        assertArrayEquals(Arrays.copyOfRange(video, 650000, 700000), get(url, "bytes=650000-"));

        h.call("MediaPlugin cancelPlay []");
        // cancelPlay has to destroy TorrentStreamerService, and the stream server with it, so a
        // new GET must end in an IOException.
        assertTrue(h.until(30000, () -> h.service(TorrentStreamerService.class) == null));
        try {
            get(url, null);
            fail("still served after cancelPlay");
        } catch (IOException expected) {
            // the stream server is gone
        }

        // the streamer made again starts the player once, not once more for the destroyed one
        int before = h.localBroadcasts().size();
        // This second play of the same hash starts a new streamer.
        assertEquals(OK, play(share(catalog.infohash("Movie.mkv"))).await(60000).getStatus());
        assertTrue(h.until(30000, () -> streamStarts(before) > 0));
        // The extra second gives a second "stream-start" time to appear before the count is
        // checked.
        h.pump(1000);
        assertEquals(1, streamStarts(before));
    }

    /**
     * Counts the local broadcasts from index from to the end whose "command" extra is
     * "stream-start". For example, with 12 broadcasts and from 10, only the last two are looked
     * at.
     */
    private int streamStarts(int from) {
        List<Intent> broadcasts = h.localBroadcasts();
        return (int) broadcasts.subList(from, broadcasts.size()).stream()
                .filter(intent -> "stream-start".equals(intent.getStringExtra("command"))).count();
    }

    @Test
    public void proxyOptionReachesTheSessionOnlyWhileOn() throws Exception {
        // The "profile-opts" property holds the JSON whose trackerProxy flag is set before each
        // play.
        DBDownloadInfoHelper db = new DBDownloadInfoHelper(h.activity());
        String hash = catalog.infohash("Movie.mkv");
        int proxyType = settings_pack.int_types.proxy_type.swigValue();
        db.setProperty("profile-opts", "{\"trackerProxy\":true}");
        play(share(hash));
        // With trackerProxy true, proxy_type in MediaPlugin's session settings must become socks5
        // within 15 s.
        assertTrue(h.until(15000, () -> mediaPlugin().sessionManager.settings().getInteger(proxyType) == settings_pack.proxy_type_t.socks5.swigValue()));
        // cancelPlay ends the first stream, so the second play starts fresh with the option off.
        h.call("MediaPlugin cancelPlay []");

        db.setProperty("profile-opts", "{\"trackerProxy\":false}");
        play(share(hash));
        // With the option off, proxy_type must go back to none, so the setting follows each play
        // instead of staying on.
        assertTrue(h.until(15000, () -> mediaPlugin().sessionManager.settings().getInteger(proxyType) == settings_pack.proxy_type_t.none.swigValue()));
    }

    @Test
    public void answersFileListNoSpaceNotFoundAndMobileTimeout() throws Exception {
        String hash = catalog.infohash("Movie.mkv");
        // Movie.mkv carries no episode number, so no file matches episode 5. The answer is OK with
        // the file list, each name given with its index as value.
        PluginResult list = play(share(hash).put("episode", 5)).await(30000);
        assertEquals(OK, list.getStatus());
        assertEquals("[{\"text\":\"Movie.mkv\",\"value\":0}]", list.getMessage());

        // The media folder reports one free block of 100, far too little for the movie, so play
        // answers INVALID_ACTION with a message array.
        ShadowStatFs.registerStats(media, 100, 1, 1);
        PluginResult full = play(share(hash)).await(30000);
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), full.getStatus());
        assertTrue(full.getMessage(), full.getMessage().startsWith("[\"Недостаточно места\""));
        // Over a million free blocks give the later plays room again.
        ShadowStatFs.registerStats(media, 1 << 20, 1 << 20, 1 << 20);

        // a torrent nobody seeds, found locally: on mobile the buffering times out after 60 s
        File lonely = temp.newFile("Lonely.mkv");
        Files.write(lonely.toPath(), new byte[5000]);
        // The torrent for Lonely.mkv is built here and written where MediaPlugin keeps cached
        // torrent files, so play finds it locally while no peer has the data.
        byte[] torrent = new TorrentBuilder().path(lonely).generate().entry().bencode();
        String lonelyHash = TorrentInfo.bdecode(torrent).infoHash().toHex().toUpperCase();
        FileUtils.writeByteArrayToFile(mediaPlugin().getTorrentFile(lonelyHash), torrent);
        Start.Call stalled = play(share(lonelyHash));
        // unknown to the catalog: the magnet fallback gives up after 90 s
        Start.Call missing = play(share("0123456789ABCDEF0123456789ABCDEF01234567"));

        // 90000 ms leaves room past the buffering timeout, which must answer ERROR with the
        // built-in-proxy hint.
        PluginResult timeout = stalled.await(90000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), timeout.getStatus());
        assertTrue(timeout.getMessage(), timeout.getMessage().contains("Воспользуйтесь встроенным прокси"));
        // After the timeout the streamer service must stop.
        assertTrue(h.until(30000, () -> h.service(TorrentStreamerService.class) == null));

        // 120000 ms leaves room past the magnet fallback.
        PluginResult notFound = missing.await(120000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), notFound.getStatus());
        assertTrue(notFound.getMessage(), notFound.getMessage().startsWith("\"Не удалось найти торрент файл"));
        // The not-found answer must leave no TorrentStreamerService running either.
        assertNull(h.service(TorrentStreamerService.class));
    }

    @Test
    public void playsFinishedDownloadAndOpensOtherContentTypes() throws Exception {
        File downloads = temp.newFolder("downloads");
        DBDownloadInfoHelper db = new DBDownloadInfoHelper(h.activity());
        db.persist(download(catalog.infohash("Movie.mkv"), "Movie.mkv", 1, downloads));
        PluginResult played = play(share(catalog.infohash("Movie.mkv"))).await(30000);
        assertEquals(OK, played.getStatus());
        assertEquals("\"Файл уже загружен\"", played.getMessage());
        Intent player = choosers().get(0);
        assertEquals(Uri.fromFile(new File(downloads, "Movie.mkv")), player.getData());
        assertEquals("video/*", player.getType());

        String hash = catalog.infohash("Extras.mkv");
        // Extras.mkv is saved with contentType 3. With its torrent cached, play opens the file
        // with ACTION_VIEW, both with fileIndex 0 and without it.
        db.persist(download(hash, "Extras.mkv", 3, downloads));
        cacheTorrent(hash);
        play(share(hash).put("fileIndex", 0));
        // Each play adds one chooser, so indices 1, 2 and 3 follow the call order of this test.
        Intent opened = choosers().get(1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(new File(downloads, "Extras.mkv")), opened.getData());
        // without fileIndex the first file is opened
        play(share(hash));
        assertEquals(Uri.fromFile(new File(downloads, "Extras.mkv")), choosers().get(2).getData());

        // a downloaded folder is opened where it lies
        String docs = catalog.infohash("Docs");
        // The Docs torrent holds a folder. Once that folder exists under downloads, play starts
        // ACTION_GET_CONTENT with the folder's absolute path as data.
        db.persist(download(docs, "Docs/Guide.pdf", 3, downloads));
        cacheTorrent(docs);
        new File(downloads, "Docs").mkdir();
        play(share(docs));
        assertEquals(Intent.ACTION_GET_CONTENT, choosers().get(3).getAction());
        assertEquals(new File(downloads, "Docs").getAbsolutePath(), choosers().get(3).getDataString());
    }

    private void cacheTorrent(String hash) throws Exception {
        // The catalog path uses the hash's first two and next two characters. For example, hash
        // ABCD… gives /uploads/AB/CD/ABCD…/0.z, and the file is copied to MediaPlugin's torrent
        // file for that hash.
        FileUtils.copyURLToFile(new URL(BuildConstants.CatalogServletHost + "/uploads/" + hash.substring(0, 2) + "/" + hash.substring(2, 4)
                + "/" + hash + "/0.z"), mediaPlugin().getTorrentFile(hash));
    }

    /**
     * Sends playVideo with four arguments: the folder JSON as a string, JSON null, the share JSON
     * as a string, and "player_chooser". It returns the Call without waiting.
     */
    private Start.Call play(JSONObject share) throws Exception {
        JSONObject folder = new JSONObject().put("baseUrl", BuildConstants.CatalogServletHost).put("mediaFolder", media.getPath());
        return h.call("MediaPlugin playVideo " + new JSONArray().put(folder.toString()).put(JSONObject.NULL)
                .put(share.toString()).put("player_chooser"));
    }

    /** The intents wrapped in the choosers the app started, in order. */
    private List<Intent> choosers() {
        List<Intent> wrapped = new ArrayList<>();
        for (Intent intent : h.startedActivities()) {
            // Only ACTION_CHOOSER intents count; the EXTRA_INTENT inside each is the player or
            // viewer intent the tests check.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                wrapped.add(intent.getParcelableExtra(Intent.EXTRA_INTENT));
            }
        }
        return wrapped;
    }

    private static JSONObject share(String hash) throws Exception {
        // The share has the infohash plus attrs with id 7 and a rusName; attrs goes in as a nested
        // object.
        return new JSONObject().put("infohash", hash).put("attrs", new JSONObject().put("id", 7).put("rusName", "Фильм"));
    }

    private static DownloadInfo download(String hash, String name, int contentType, File location) {
        DownloadInfo info = new DownloadInfo(hash, 1000);
        info.setContentType(contentType);
        info.setLocation(location.getPath());
        info.setDownloadState(DownloadState.SUCCESSFUL);
        DownloadInfoFile file = new DownloadInfoFile();
        file.setIndex(0);
        file.setPriority("NORMAL");
        file.setFileName(name);
        info.addFile(file);
        return info;
    }

    private MediaPlugin mediaPlugin() {
        // MediaPlugin is fetched from Cordova's plugin manager so its sessionManager and
        // getTorrentFile can be used.
        return (MediaPlugin) h.webView().getPluginManager().getPlugin("MediaPlugin");
    }

    private static byte[] get(String url, String range) throws IOException {
        // getInputStream throws IOException on a refused connection or an error status of 400 or
        // more; the cancel check relies on that failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }
}
