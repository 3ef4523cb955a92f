package tv.getsee.mobilf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.swig.alert;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.download.TorrentSearchCallback;

/**
 * Base of the plug-ins that work with torrents. It holds the torrent session and finds .torrent
 * files the same way DownloadService does: in the old work directory, else in the app cache dir,
 * fetched from the catalog cache or, failing that, through a magnet link.
 */
public abstract class AbstractTorrentPlugin extends CordovaPlugin {
    private static final Logger log = LoggerFactory.getLogger(AbstractTorrentPlugin.class);

    protected final SessionManager sessionManager = new SessionManager();
    /**
     * Media folder of the current play request; set by MediaPlugin.
     */
    protected volatile File workDir;
    /**
     * Catalog host sent by the web app; the catalog cache is asked at baseUrl + "/m/catalog/caches".
     */
    protected volatile String baseUrl;
    protected volatile ConnectivityManager connectivityManager;

    private volatile File cacheDir;

    /**
     * Settings every session of the app starts with. The alert mask lets through the alerts
     * DownloadService handles: added, block progress, finished, paused, resumed, resume data, file
     * errors, tracker and DHT.
     */
    public static SettingsPack defaultSettings() {
        SettingsPack settings = new SettingsPack();
        int alertMask = alert.category_t.status_notification.swigValue()
                | alert.category_t.progress_notification.swigValue()
                | alert.category_t.storage_notification.swigValue()
                | alert.category_t.error_notification.swigValue()
                | alert.category_t.tracker_notification.swigValue()
                | alert.category_t.dht_notification.swigValue();
        settings.setInteger(settings_pack.int_types.alert_mask.swigValue(), alertMask);
        // Peers come from web seeds, trackers and DHT: no port mapping on the router, no search on
        // the local network.
        settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), false);
        return settings;
    }

    /**
     * The same folder DownloadService uses, so files written here are found by the service.
     */
    protected synchronized File getAppCacheDir() {
        if (cacheDir == null) {
            // getExternalCacheDir can return null when external storage is unavailable. In that
            // case the lookup is repeated on the next call.
            cacheDir = cordova.getActivity().getExternalCacheDir();
        }

        return cacheDir;
    }

    @NonNull
    protected File getTorrentFile(String infohash) {
        // The old work directory is checked first. Otherwise the cache-directory path named
        // z.torrent is returned even when it does not exist, and searchTorrentAsync writes the
        // downloaded torrent there.
        File oldWorkDir = cordova.getActivity().getDir("work", Context.MODE_PRIVATE);
        File file = new File(oldWorkDir, new File(infohash, "torrent").getAbsolutePath());
        if (!file.exists()) {
            file = new File(getAppCacheDir(), new File(infohash, "z.torrent").getAbsolutePath());
        }
        return file;
    }

    /**
     * Finds the .torrent file on Cordova's thread pool and calls exactly one of the callback's
     * methods from there: onSuccess with the file, or onError when neither the catalog cache nor
     * the magnet link gave it.
     */
    protected void searchTorrentAsync(final String infohash, final TorrentSearchCallback callback) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final File torrent;
                try {
                    torrent = getTorrentFile(infohash);
                    if (!torrent.exists()) {
                        try {
                            URL url = new URL(baseUrl + "/m/catalog/caches");
                            URLConnection connection = url.openConnection();

                            final String cacheURL;
                            try (InputStream in = connection.getInputStream()) {
                                cacheURL = IOUtils.toString(in, "UTF-8");
                            }
                            if (cacheURL != null && !cacheURL.trim().isEmpty()) {
                                // "ABCDEF..." is looked up at /uploads/AB/CD/ABCDEF.../0.z.
                                FileUtils.copyURLToFile(
                                        new URL(cacheURL + "/uploads/"
                                                + infohash.substring(0, 2) + "/"
                                                + infohash.substring(2, 4) + "/"
                                                + infohash + "/0.z"),
                                        torrent
                                );
                            }
                        } catch (Exception e) {
                            log.warn("not found in torrent cache {}", infohash, e);
                        }
                    }

                    if (!torrent.exists()) {
                        String uri = "magnet:?xt=urn:btih:" + infohash;
                        // Waits up to 90 seconds for the metadata. A null result is treated as not
                        // found.
                        byte[] data = sessionManager.fetchMagnet(uri, 90);
                        if (data == null) {
                            log.warn("not found in torrent by magnet {}", uri);
                            throw new Exception("torrent not found " + uri);
                        }
                        FileUtils.writeByteArrayToFile(torrent, data);
                    }
                } catch (Throwable e) {
                    log.info("torrent search failed for {}", infohash, e);
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(torrent);
            }
        });
    }
}
