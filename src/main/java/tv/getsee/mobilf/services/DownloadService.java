/*
 * Runs a background Android service that downloads torrents through a jlibtorrent session and
 * reports every result to the app through local broadcasts. Commands arrive as intent extras in
 * onStartCommand. A new download first obtains its .torrent file on the scheduler: from disk, then
 * from a remote cache, then by a magnet fetch. It then picks file priorities and hands the torrent
 * to the session. Session alerts drive state changes in alert(), while run() fires every five
 * seconds to refresh progress notifications and broadcasts. Connectivity changes and proxy
 * settings can remove or re-add torrents and rewrite session settings at any time, so all
 * per-download state lives in the shared torrentsByInfohash map.
 */
package tv.getsee.mobilf.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.BlockFinishedAlert;
import com.frostwire.jlibtorrent.alerts.DhtAnnounceAlert;
import com.frostwire.jlibtorrent.alerts.DhtErrorAlert;
import com.frostwire.jlibtorrent.alerts.DhtOutgoingGetPeersAlert;
import com.frostwire.jlibtorrent.alerts.DhtReplyAlert;
import com.frostwire.jlibtorrent.alerts.FileErrorAlert;
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentPausedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentResumedAlert;
import com.frostwire.jlibtorrent.alerts.TrackerAnnounceAlert;
import com.frostwire.jlibtorrent.alerts.TrackerErrorAlert;
import com.frostwire.jlibtorrent.alerts.TrackerReplyAlert;
import com.frostwire.jlibtorrent.alerts.TrackerWarningAlert;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.AbstractTorrentPlugin;
import tv.getsee.mobilf.BuildConstants;
import tv.getsee.mobilf.DBDownloadInfoHelper;
import tv.getsee.mobilf.MainGetseeActivity;
import tv.getsee.mobilf.Utils;
import tv.getsee.mobilf.download.DownloadInfoFactory;
import tv.getsee.mobilf.download.TorrentSearchCallback;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobilf.download.jlibtorrent.DownloadState;
import tv.getsee.mobilf.orbot.OrbotWatchDog;
import tv.getsee.mobilf.orbot.OrbotWatchDogListener;
import tv.getsee.mobilf.utils.NameAnalyzer;

/**
 * The class is its own AlertListener, so alert() runs on the session's alert delivery. It is also
 * the Runnable the scheduler repeats for progress updates. Both paths, plus onStartCommand and
 * helper threads, touch the same maps, which is why those maps are concurrent.
 */
public class DownloadService extends Service implements AlertListener, Runnable {
    private static final Logger log = LoggerFactory.getLogger(DownloadService.class);

    /**
     * Extra keys shared with whoever starts this service and whoever listens to its broadcasts.
     * DOWNLOAD_SERVICE_COMMAND selects the branch in onStartCommand and also labels each outgoing
     * broadcast, so receivers can tell replies apart.
     */
    public static final String WORK_DIR = "work_dir";
    public static final String OLD_WORK_DIR = "old_work_dir";
    public static final String DOWNLOAD_INFOHASH = "download_infohash";
    public static final String DOWNLOAD_SERVICE_COMMAND = "command";
    public static final String DOWNLOAD_ARGS = "download_args";
    public static final String LOCAL_FILE = "raw_local_file";
    public static final String DOWNLOAD_CALLBACK_STATUS = "downloadCallbackStatus";

    /**
     * Filled in onCreate through getAppCacheDir and read lazily again there. It can stay null when
     * external storage is unavailable, which makes the cache-dir fallbacks in getTorrentFile and
     * getResumeData resolve against no parent.
     */
    protected volatile File cacheDir;
    protected volatile File oldWorkDir;
    protected volatile ConnectivityManager connectivityManager;
    protected volatile String mediaFolder;
    protected volatile BroadcastReceiver receiver;

    /**
     * Both flags are written only by initProperties. useExternalDownloader diverts found torrents
     * to another app. useCellNetwork lets canDownload accept a mobile connection.
     */
    protected final AtomicBoolean useExternalDownloader = new AtomicBoolean(false);
    protected final AtomicBoolean useCellNetwork = new AtomicBoolean(false);
    /**
     * Guards initContext so that its first call alone applies properties. Later "initProperties"
     * commands bypass it.
     */
    private final AtomicBoolean inited = new AtomicBoolean();
    /**
     * Per infohash, 101 slots (percent 0 to 100) marking which whole-percent steps have already
     * triggered a resume-data save. The entry is dropped when the torrent completes.
     */
    private final Map<String, int[]> resumeProgressByInfohash = new ConcurrentHashMap<String, int[]>();
    /**
     * Two threads shared between the five-second progress task and every torrent search. A magnet
     * fetch can hold one of them for its whole timeout, leaving one thread for everything else.
     */
    protected final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    /**
     * Created with the service but only started in onCreate. Settings changes read from it return
     * null until then, which the proxy helpers check for.
     */
    protected SessionManager sessionManager = new SessionManager();
    /**
     * In-memory record of every known download, keyed by infohash. It is seeded from the database
     * in onCreate. Alert handlers look keys up in upper-case hex, so entries must be stored under
     * that form to be found.
     */
    private final Map<String, DownloadInfo> torrentsByInfohash = new ConcurrentHashMap<String, DownloadInfo>();
    private volatile DBDownloadInfoHelper dbHelper;

    /**
     * Infohash to notification id, kept only while a progress notification may be on screen. The
     * completion notification removes the entry, so hideAll and hideNotificationByInfoHash no
     * longer reach a completed download's notification.
     */
    private final Map<String, Integer> notificationIdByInfohash = new ConcurrentHashMap<String, Integer>();
    private final int NOTIFICATION_FIRST_ID = 102;
    /**
     * Ids are taken with incrementAndGet, so the first notification gets 103, not 102. Each
     * infohash without a live entry gets a fresh id.
     */
    private final AtomicInteger nextNotificationId = new AtomicInteger(NOTIFICATION_FIRST_ID);
    /**
     * Holds the moment notifications were last hidden in bulk, and also serves as the lock that
     * serializes showing and hiding notifications.
     */
    private final AtomicLong timeOfStopNotyfiing = new AtomicLong();

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;

    /**
     * Process-wide watchdog. This service registers under its own class in onCreate and
     * unregisters by the same key in onDestroy.
     */
    private final OrbotWatchDog watchDog = OrbotWatchDog.getInstance();

    /**
     * Returns null, so the service can only be started with intents, never bound.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Everything below runs inside one try block. A failure part way leaves later fields such
        // as dbHelper, notificationManager or connectivityManager null, and the service keeps
        // running with only a warning logged.
        try {
            FlurryAgent.onStartSession(this);

            // When the watchdog reports it is disabled, all proxy routing is turned off at once:
            // the SOCKS settings themselves and both the tracker and peer proxy flags.
            watchDog.addListener(getClass(), new OrbotWatchDogListener() {
                @Override
                public void onDisabled() {
                    log.info("orbot disabled");

                    disableProxy();
                    disableTrackerProxy();
                    disablePeersProxy();
                }
            });

            // A stamp of 0 means no bulk hide has happened, so the ten-second notification gate is
            // open from the start.
            timeOfStopNotyfiing.set(0);

            // The listener is added before the session starts so that no early alert is lost.
            sessionManager.addListener(this);

            sessionManager.start(new SessionParams(AbstractTorrentPlugin.defaultSettings()));

            // progress task starts after 15 seconds and then repeats 5 seconds after each run
            // finishes; with fixed delay, a slow run pushes the next one back rather than
            // overlapping it.
            scheduler.scheduleWithFixedDelay(this, 15, 5, TimeUnit.SECONDS);

            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(
                    CONNECTIVITY_SERVICE);

            // Loads every persisted download into the map, keyed by its stored infohash. Their
            // session handles are not created here; updateConnectionInfo re-adds LOADING entries
            // when it runs.
            dbHelper = new DBDownloadInfoHelper(getApplicationContext());
            List<DownloadInfo> downloads = dbHelper.findAll();
            for (DownloadInfo info : downloads) {
                torrentsByInfohash.put(info.getInfohash(), info);
            }

            notificationManager = NotificationManagerCompat.from(this);
            // Looks the small icon up by resource name. getIdentifier returns 0 when no drawable
            // named "icon" exists.
            int iconCode = getResources().getIdentifier("icon", "drawable", getPackageName());

            // One builder is reused for every notification. Each show call overwrites its
            // progress, text and content intent before building, which works because those calls
            // are serialized on timeOfStopNotyfiing.
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(iconCode)
                    .setContentTitle("GetSee")
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            // cacheDir holds new torrent and resume files. oldWorkDir is the private "work"
            // directory, checked first when such files are looked up.
            cacheDir = getAppCacheDir();
            oldWorkDir = getDir("work", Context.MODE_PRIVATE);

            log.info("Work Directory: {}", cacheDir == null ? "null" : cacheDir.getAbsolutePath());
            log.info("Old Work Directory: {}", oldWorkDir == null ? "null" : oldWorkDir.getAbsolutePath());

            // Registered last, so a connectivity broadcast cannot reach updateConnectionInfo
            // before the map and connectivityManager are ready.
            initNetworkListener();
        } catch (Exception e) {
            log.warn("Failed to create download service: {}", e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away hides all progress notifications. It also stamps the time, which
        // keeps new ones suppressed for the next ten seconds.
        log.info("receive on TaskRemoved, closing notifications");
        super.onTaskRemoved(rootIntent);
        hideAllNotificationsFromDownloadService();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        try {
            // A restarted service can receive a null intent; it is only logged and the service
            // keeps its current state.
            if (intent == null) {
                log.info("Recieved null intent");
            } else {
                Bundle extras = intent.getExtras();
                String command = extras.getString(DOWNLOAD_SERVICE_COMMAND);

                // Stops this same service. onDestroy then tears down the receiver, scheduler and
                // session.
                if ("stopService".equals(command)) {
                    Intent serviceIntent = new Intent(this, DownloadService.class);
                    stopService(serviceIntent);
                } else if ("initContext".equals(command)) {
                    // Applies properties only on the first initContext ever received; repeats are
                    // ignored.
                    initContext(new JSONObject(extras.getString(DOWNLOAD_ARGS)));
                } else if ("initProperties".equals(command)) {
                    // Unlike initContext, this always re-applies properties. It then re-checks
                    // connectivity, because useCellNetwork may have changed what canDownload
                    // allows.
                    JSONObject jsonObject = new JSONObject(extras.getString(DOWNLOAD_ARGS));
                    initProperties(jsonObject);
                    updateConnectionInfo();
                } else if ("download".equals(command) || command == null) {
                    startDownload(extras);
                } else if ("listFiles".equals(command)) {
                    // Replies with one JSON entry per non-ignored file across all downloads. The
                    // caller's callBackNumber is echoed so the reply can be matched to its
                    // request.
                    Intent in = new Intent("tv.getsee.mobilf.services.DownloadService");
                    in.putExtra(DOWNLOAD_SERVICE_COMMAND, "listFiles");
                    in.putExtra("callBackNumber", extras.getLong("callBackNumber"));

                    List<DownloadInfo> downloads = new ArrayList<DownloadInfo>(torrentsByInfohash.values());
                    JSONArray jsonArray = new JSONArray();

                    // сортируем список файлов (более новые файлы в начале)
                    Collections.sort(downloads, new Comparator<DownloadInfo>() {
                        @Override
                        public int compare(DownloadInfo first, DownloadInfo second) {
                            // A missing create time counts as 0, so such entries sort last. The
                            // second entry's time is compared with the first's, which makes this
                            // order descending: newer first.
                            long x = second.getCreateTime() == null ? 0 : second.getCreateTime();
                            long y = first.getCreateTime() == null ? 0 : first.getCreateTime();
                            return (x < y) ? -1 : ((x == y) ? 0 : 1);
                        }
                    });

                    for (DownloadInfo download : downloads) {
                        for (DownloadInfoFile file : download.getFiles()) {
                            // Files with IGNORE priority are never reported, since they were never
                            // requested from this torrent.
                            if (!Priority.IGNORE.name().equals(file.getPriority())) {
                                jsonArray.put(DownloadInfoFactory.toJson(download, file));

                                in.putExtra("jsonArray", jsonArray.toString());
                            }
                        }
                    }

                    // If no file qualifies, the reply carries no "jsonArray" extra at all.
                    sendLocalBroadcast(in);
                } else if ("updateConnectionInfo".equals(command)) {
                    updateConnectionInfo();
                } else if ("pauseResume".equals(command)) {
                    // Toggles a download. When the session has a handle, its live paused flag
                    // decides the direction. Without a handle, only a stored PAUSED state leads to
                    // re-adding the torrent.
                    String infohash = extras.getString(DOWNLOAD_INFOHASH);

                    DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
                    if (downloadInfo == null) {
                        log.warn("torrent not found on pauseResume/resume: " + infohash);
                    } else {
                        TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
                        if (torrentHandle != null) {
                            // Resume path: the state is set to LOADING in memory. The
                            // TORRENT_RESUMED alert later persists it.
                            if (torrentHandle.status().isPaused()) {
                                torrentHandle.resume();

                                downloadInfo.setDownloadState(DownloadState.LOADING);

                                // progress() is a fraction from 0 to 1 and is truncated, e.g.
                                // 0.457 becomes 45. A value of 100 makes the notification helper
                                // show completion instead.
                                int progress = (int) (torrentHandle.status().progress() * 100);
                                showNotificationWithProgressByInfoHash(infohash, progress);

                                JSONArray jsonArray = new JSONArray();
                                for (DownloadInfoFile file : downloadInfo.getFiles()) {
                                    try {
                                        if (!file.getPriority().equals(Priority.IGNORE.name())) {
                                            JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo, file);
                                            jsonObject.put("lengthComputable", 1);
                                            jsonArray.put(jsonObject);
                                        }
                                    } catch (JSONException e) {
                                        log.error("exception send progress", e);
                                    }
                                }

                                Intent in = new Intent("tv.getsee.mobilf.services.DownloadService");
                                in.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
                                in.putExtra("jsonArray", jsonArray.toString());
                                sendLocalBroadcast(in);

                                log.info("resume: " + downloadInfo.getInfohash());

                            } else {
                                // Pause path: the state and the broadcast go out before pause() is
                                // called, so the UI shows PAUSED at once. The TORRENT_PAUSED alert
                                // then writes it to the database and broadcasts again.
                                downloadInfo.setDownloadState(DownloadState.PAUSED);
                                hideNotificationByInfoHash(infohash);

                                JSONArray jsonArray = new JSONArray();
                                for (DownloadInfoFile file : downloadInfo.getFiles()) {
                                    try {
                                        if (!file.getPriority().equals(Priority.IGNORE.name())) {
                                            JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo, file);
                                            jsonObject.put("lengthComputable", 1);
                                            jsonArray.put(jsonObject);
                                        }
                                    } catch (JSONException e) {
                                        log.error("exception send progress", e);
                                    }
                                }

                                Intent in = new Intent("tv.getsee.mobilf.services.DownloadService");
                                in.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
                                in.putExtra("jsonArray", jsonArray.toString());
                                sendLocalBroadcast(in);

                                torrentHandle.pause();

                                log.info("pauseResume: " + downloadInfo.getInfohash());
                            }
                        } else {
                            // No session handle, e.g. after a network loss removed it. A PAUSED
                            // entry is added back through download(), which re-reads its stored
                            // priorities.
                            if (DownloadState.PAUSED == downloadInfo.getDownloadState()) {
                                download(downloadInfo);
                            }
                        }
                    }
                } else if ("delete".equals(command)) {
                    // The notification is hidden before deletion starts. The delete callback
                    // reuses the caller's callBackNumber.
                    String infohash = extras.getString(DOWNLOAD_INFOHASH);
                    hideNotificationByInfoHash(infohash);
                    long callbackCount = extras.getLong("callBackNumber");
                    deleteFiles(infohash, callbackCount);
                } else if ("hideNotifications".equals(command)) {
                    hideAllNotificationsFromDownloadService();
                }
            }
        } catch (Exception e) {
            log.error("DownloadService exception ", e);
        }

        // Returns the base class's default restart mode whatever the command did; exceptions above
        // are only logged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean stopService(final Intent name) {
        log.info("stopService service");
        return super.stopService(name);
    }

    /**
     * Tear-down order: stop receiving connectivity broadcasts, clear notifications, drop the
     * watchdog listener, cancel the scheduler (interrupting a running search), then stop the
     * session, which ends alert delivery.
     */
    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        hideAllNotificationsFromDownloadService();
        watchDog.removeListener(getClass());
        scheduler.shutdownNow();
        sessionManager.stop();

        log.info("unregister  BroadcastReceiver");
        log.info("onDestroy service");
        super.onDestroy();
        log.info("onDestroy service finished");
        FlurryAgent.onEndSession(this);
    }

    /**
     * compareAndSet makes the first caller win, even if several initContext commands race.
     */
    private void initContext(final JSONObject object) {
        if (inited.compareAndSet(false, true)) {
            initProperties(object);
            updateConnectionInfo();
        }
    }

    /**
     * Handles a "download" command. The request is checked for network and duplicates, then the
     * .torrent file is found asynchronously. After that the service either hands the file to
     * another app, asks the user to choose a file, or starts the session download. Each outcome is
     * reported once through a "sendDownloadCallback" broadcast carrying the caller's
     * callBackNumber and a status string.
     */
    private void startDownload(final Bundle extras) throws JSONException {
        Intent callbackIntent = new Intent("tv.getsee.mobilf.services.DownloadService");
        callbackIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "sendDownloadCallback");
        callbackIntent.putExtra("callBackNumber", extras.getLong("callBackNumber"));

        final JSONObject localFile = new JSONObject(extras.getString(LOCAL_FILE));

        final String infohash = localFile.getString("infohash");
        // A configured media folder that neither exists nor can be created is dropped for good, so
        // this and later downloads use the default media directory.
        if (mediaFolder != null && !new File(mediaFolder).exists() && !new File(mediaFolder).mkdirs()) {
            log.info("Failed to make dirs for Media Folder: {}", mediaFolder);
            mediaFolder = null;
        }
        final File dst = mediaFolder == null ? Utils.getDefaultMediaDir(this) : new File(mediaFolder);
        // fileIndex and episode are optional. JSON null becomes a Java null, which later selects
        // between whole-torrent and single-file downloads.
        final Integer fileIndex = localFile.isNull("fileIndex") ? null : localFile.getInt("fileIndex");
        final Integer episode = localFile.isNull("episode") ? null : localFile.getInt("episode");

        // "attrs" is itself a JSON string nested inside the request. fileShare, type and rusName
        // are required, and a missing one throws JSONException out to onStartCommand's catch
        // before any callback is sent.
        final String attrRaw = localFile.getString("attrs");
        final JSONObject attrs = new JSONObject(attrRaw);

        final long shareId = attrs.getLong("fileShare");
        final int type = attrs.getInt("type");
        final String rusName = attrs.getString("rusName");

        final long currentTime = System.currentTimeMillis();

        log.info("try download {} / {}", rusName, infohash);
        // Without an acceptable network the request ends with "invalidAction" and no search is
        // started.
        if (!canDownload()) {
            log.info("can't download {} / {}", rusName, infohash);

            callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "invalidAction");
            sendLocalBroadcast(callbackIntent);
        } else if (alreadyDownload(infohash, fileIndex)) {

            // See alreadyDownload for when a request counts as a duplicate; such requests end with
            // "statusError".
            log.info("already downloaded {} / {}", rusName, infohash);
            callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "statusError");
            sendLocalBroadcast(callbackIntent);
        } else {
            log.info("try search torrent for {} / {}", rusName, infohash);
            // The callback's onSuccess runs on a new thread of its own, while onError runs on a
            // scheduler thread, so neither blocks the caller.
            searchTorrentAsync(infohash, new TorrentSearchCallback() {

                @Override
                public void onSuccess(final File torrent) {

                    log.info("found torrent for {} / {}", rusName, infohash);
                    // External mode skips every local check (space, priorities, state) and just
                    // offers the .torrent file to whatever app handles application/x-bittorrent.
                    if (useExternalDownloader.get()) {
                        log.info("external downloader for {} / {}", rusName, infohash);

                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(torrent.getAbsolutePath()));
                        intent.setDataAndType(Uri.fromFile(torrent), "application/x-bittorrent");

                        final Intent createChooser = Intent.createChooser(intent, "Выберите торрент клиент");
                        createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(createChooser);

                        callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "sentToAnotherApp");
                        sendLocalBroadcast(callbackIntent);
                    } else {

                        // An unreadable .torrent file is reported with its length and checksum, to
                        // help tell a truncated download from a corrupt one.
                        TorrentInfo torrentInfo;
                        try {
                            torrentInfo = new TorrentInfo(torrent);
                        } catch (Exception e) {
                            long torrentLength = torrent == null ? 0 : torrent.length();
                            String fileChecksum = Utils.getFileChecksum(torrent);

                            // логируем ошибку и выходим
                            log.error("error while getting TorrentInfo, infohash:{}, fileLength: {}, fileChecksum: {}",
                                    infohash, torrentLength, fileChecksum, e);
                            // An unreadable .torrent is deleted, so that a retry fetches it again,
                            // and the request ends with an error callback.
                            torrent.delete();
                            onError(e);
                            return;
                        }


                        // File names in torrent order, so position i in the list is file index i,
                        // used for episode matching.
                        List<String> names = new ArrayList<String>();
                        for (int i = 0; i < torrentInfo.numFiles(); i++) {
                            names.add(torrentInfo.files().fileName(i));
                        }

                        //если известен индекс файла, ищем приоритетный для скачивания файл, список скаченых файлов не смотрим
                        Integer episodeIndex = null;
                        // Chooses the single file to fetch. With only an episode number, the file
                        // is matched by name. With a file index, that index is mapped to an
                        // episode file, falling back to matching the episode number when the
                        // mapping gives a negative result. With neither, episodeIndex stays null,
                        // meaning the whole torrent.
                        if (fileIndex == null && episode != null) {
                            episodeIndex = NameAnalyzer.findEpisodeIndex(episode, names);
                        } else if (fileIndex != null) {
                            episodeIndex = NameAnalyzer.getEpisodeIndexByVideoFileIndex(fileIndex, names);

                            if (episodeIndex < 0) {
                                //наиболее приоритетный индекс - серия (если она есть)
                                episodeIndex = NameAnalyzer.findEpisodeIndex(episode, names);
                            }
                        }

                        // A negative index means no file could be matched. Instead of downloading,
                        // the request answers "sentToInnerDownloader" with every file as {text:
                        // name, value: index}, so the user can pick a file and send a new request.
                        if (episodeIndex != null && episodeIndex < 0) {

                            JSONArray jsonNames = new JSONArray();
                            for (int i = 0; i < names.size(); i++) {
                                try {

                                    JSONObject item = new JSONObject()
                                            .put("text", names.get(i))
                                            .put("value", i);

                                    jsonNames.put(item);
                                } catch (JSONException e) {
                                    log.error("exception on send files", e);
                                }
                            }

                            callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "sentToInnerDownloader");
                            callbackIntent.putExtra("jsonNames", jsonNames.toString());
                            sendLocalBroadcast(callbackIntent);
                        } else {

                            try {
                                // A folder that is not there after mkdirs leads to "noMediaDir".
                                new File(dst.getAbsolutePath()).mkdirs();
                                if (!dst.isDirectory()) {
                                    throw new IOException("no media folder " + dst);
                                }
                            } catch (Exception e) {
                                log.info("Failed to make dirs for media folder: {}", e);

                                callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "noMediaDir");
                                sendLocalBroadcast(callbackIntent);

                                return;
                            }

                            // Space is checked only for what will actually be fetched: one file's
                            // size when a file is chosen, otherwise the whole torrent.
                            final long size = episodeIndex != null ?
                                    torrentInfo.files().fileSize(episodeIndex) : torrentInfo.totalSize();

                            if (!diskSpaceAvailable(dst.getAbsolutePath(), size)) {

                                log.info("no space for {} / {}", rusName, infohash);
                                callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "noSpace");
                                sendLocalBroadcast(callbackIntent);
                            } else {
                                // priorities holds one slot per torrent file and is handed
                                // straight to the session, so every slot must be filled before the
                                // download call.
                                final Priority[] priorities = new Priority[torrentInfo.numFiles()];
                                DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
                                // For a known download, stored priorities are copied so that files
                                // chosen earlier keep downloading, and the newly chosen file is
                                // raised to NORMAL. files.get(episodeIndex) relies on the stored
                                // list being in file-index order, as the creation loop below
                                // builds it.
                                if (downloadInfo != null) { //эта закачка уже есть идет
                                    if (episodeIndex != null) {
                                        List<DownloadInfoFile> files = downloadInfo.getFiles();
                                        for (DownloadInfoFile file : files) {
                                            priorities[file.getIndex()] = Priority.valueOf(file.getPriority());
                                        }
                                        files.get(episodeIndex).setPriority(Priority.NORMAL.name());
                                        files.get(episodeIndex).setEpisode(episode);

                                        priorities[episodeIndex] = Priority.NORMAL;
                                    } else {
                                        // A whole-torrent request on an existing download raises
                                        // every file to NORMAL, but the stored file records keep
                                        // their old priorities.
                                        Arrays.fill(priorities, Priority.NORMAL);
                                    }
                                    downloadInfo.setDownloadState(DownloadState.LOADING);
                                    dbHelper.update(downloadInfo);
                                } else { //дефолтный приоретет для новых торрент файлов
                                    // A new download fetches only the chosen file, e.g. three
                                    // files with index 1 gives [IGNORE, NORMAL, IGNORE]. Without a
                                    // chosen file, all files get NORMAL.
                                    if (episodeIndex != null) {
                                        Arrays.fill(priorities, Priority.IGNORE);
                                        priorities[episodeIndex] = Priority.NORMAL;
                                    } else {
                                        Arrays.fill(priorities, Priority.NORMAL);
                                    }
                                    DownloadInfo newDownloadInfo = new DownloadInfo(infohash, torrentInfo.totalSize());
                                    newDownloadInfo.setShareId(shareId);
                                    newDownloadInfo.setAttrs(attrs.toString());
                                    newDownloadInfo.setContentType(type);
                                    newDownloadInfo.setLocation(dst.getAbsolutePath());
                                    newDownloadInfo.setCreateTime(currentTime);

                                    // Builds one record per torrent file, in index order,
                                    // mirroring the priorities array. Only the chosen file carries
                                    // the episode number.
                                    for (int i = 0; i < priorities.length; i++) {
                                        DownloadInfoFile file = new DownloadInfoFile();
                                        file.setIndex(i);
                                        file.setPriority(priorities[i].name());
                                        file.setTotalLength(torrentInfo.files().fileSize(i));
                                        file.setFileName(torrentInfo.files().filePath(i));
                                        if (episodeIndex != null && episodeIndex == i) {
                                            file.setEpisode(episode);
                                        }
                                        newDownloadInfo.addFile(file);
                                    }
                                    // The new record lives only in memory here. The ADD_TORRENT
                                    // alert persists it, because its id is still null then.
                                    torrentsByInfohash.put(infohash, newDownloadInfo);
                                }

                                // Existing resume data is passed along so the session can skip
                                // pieces already on disk; otherwise null starts from scratch.
                                File resumeData = getResumeData(infohash);
                                sessionManager.download(torrentInfo, dst, resumeData.exists() ? resumeData : null, priorities, null);

                                callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "startDownload");
                                sendLocalBroadcast(callbackIntent);

                                log.info("start downloading for {} / {}", rusName, infohash);
                            }
                        }
                    }
                }

                @Override
                public void onError(final Throwable e) {
                    log.warn("exception on start torrent downloading: {} / {}", rusName, infohash, e);
                    callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "error");
                    callbackIntent.putExtra("rusName", rusName);

                    sendLocalBroadcast(callbackIntent);
                }
            });
        }
    }

    /**
     * Applies a settings object in which every key is optional, and an absent or JSON-null key
     * means the off default. Synchronized so concurrent callers apply whole settings objects one
     * after another. A JSONException from a wrongly typed value stops at that key, leaving the
     * settings after it unchanged.
     */
    private synchronized void initProperties(final JSONObject jsonObject) {
        log.debug("init properties: {}", jsonObject);
        try {
            if (jsonObject.isNull("mediaFolder")) {
                mediaFolder = null;
            } else {
                mediaFolder = jsonObject.getString("mediaFolder");

                log.info("Media folder is {}", mediaFolder);
            }

            if (jsonObject.isNull("useCellNetwork")) {
                useCellNetwork.set(false);
            } else {
                useCellNetwork.set(jsonObject.getBoolean("useCellNetwork"));
            }

            if (jsonObject.isNull("downloader")) {
                useExternalDownloader.set(false);
            } else {
                String downloader = jsonObject.getString("downloader");
                useExternalDownloader.set("external_downloader".equals(downloader));
            }

            // A proxy flag counts as on only when it is present and true.
            final boolean trackerDisabled = jsonObject.isNull("trackerProxy") || !jsonObject.getBoolean("trackerProxy");
            final boolean peersDisabled = jsonObject.isNull("peersProxy") || !jsonObject.getBoolean("peersProxy");

            // The base SOCKS proxy is set up when either flag is on, and cleared only when both
            // are off. The two flags then choose separately whether tracker and peer connections
            // use it.
            if (trackerDisabled && peersDisabled) {
                disableProxy();
            } else {
                enableProxy();

                if (!trackerDisabled) {
                    enableTrackerProxy();
                } else {
                    disableTrackerProxy();
                }

                if (!peersDisabled) {
                    enablePeersProxy();
                } else {
                    disablePeersProxy();
                }
            }

            // An absent key or true selects encryption policy 0 for both directions; only an
            // explicit false selects 2.
            if (jsonObject.isNull("useOnlyEncryption") || jsonObject.getBoolean("useOnlyEncryption")) {
                changeEncryption(0);
            } else {
                changeEncryption(2);
            }
        } catch (JSONException e) {
            log.error("exception on init properties", e);
        }
    }

    /**
     * Compares the required bytes with the free bytes on the filesystem holding target. Because
     * the test is strict, an exact fit is refused.
     */
    private boolean diskSpaceAvailable(final String target, final long torrentSize) {
        StatFs stat = new StatFs(target);
        long bytesAvailable;
        // Older APIs give block counts. Both factors are cast to long before multiplying, e.g.
        // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, which would overflow an
        // int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getAvailableBytes();
        } else {
            //noinspection deprecation
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return torrentSize < bytesAvailable;
    }

    /**
     * Every connectivity change, in any direction, re-runs updateConnectionInfo. The receiver is
     * kept in a field so onDestroy can unregister it.
     */
    protected void initNetworkListener() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConnectionInfo();
            }
        };

        registerReceiver(receiver, intentFilter);
    }

    // включить/выключить скачку торрентов в зависимости от настроек и текущего интернет-подключения
    protected void updateConnectionInfo() {
        // Also called after settings change, so it reflects the current network and the
        // useCellNetwork flag.
        try {
            if (torrentsByInfohash.isEmpty() || !sessionManager.isRunning()) {
                // не требуется проверка статуса скачиваний
                return;
            }

            // проверяем скачки
            for (String infohash : torrentsByInfohash.keySet()) {
                log.info("Getting downloadInfo by infohash: {}", infohash);

                DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
                // A key deleted between keySet() and get(), e.g. by a concurrent delete, ends the
                // whole pass, not just that entry.
                if (downloadInfo == null) {
                    // не удалось взять информацию о скачке
                    log.warn("Failed to get downloadInfo");
                    return;
                }

                // When downloading is allowed, only LOADING entries with no live handle are
                // re-added. Paused, finished and failed ones stay as they are.
                if (canDownload()) {
                    if (DownloadState.LOADING == downloadInfo.getDownloadState()) {
                        TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
                        if (torrentHandle == null) {
                            download(downloadInfo);
                        }
                    }
                } else {
                    // When downloading is not allowed, each active torrent asks for a resume-data
                    // save and is removed from the session. Its stored state stays LOADING, which
                    // is what lets the branch above re-add it once the network is acceptable
                    // again.
                    TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
                    if (torrentHandle != null) {
                        torrentHandle.saveResumeData();
                        sessionManager.remove(torrentHandle);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error while updateConnectionInfo, torrentsByInfohash: {}", torrentsByInfohash, e);
        }
    }

    /**
     * Deletes a download's files and records, answering through a "sendDeleteCallback" broadcast.
     * Data files are removed first on the calling thread. Torrent and resume files, the database
     * row and the map entry are removed on a new thread, which also sends "successDelete" or
     * "failureDelete".
     */
    private void deleteFiles(final String infohash, long callbackCount) {
        final Intent callbackIntent = new Intent("tv.getsee.mobilf.services.DownloadService");
        callbackIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "sendDeleteCallback");
        callbackIntent.putExtra("callBackNumber", callbackCount);


        DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
        if (downloadInfo == null) {
            log.warn("torrent not found on pauseResume/resume: " + infohash);

            callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "nothingDelete");
            sendLocalBroadcast(callbackIntent);
        } else {
            // With a live handle, the session removes the torrent and its files together.
            // Otherwise each recorded file path under the download's location is deleted directly,
            // and failures are only logged.
            TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
            if (torrentHandle != null) {
                sessionManager.remove(torrentHandle, SessionHandle.Options.DELETE_FILES);
            } else {
                for (DownloadInfoFile file : downloadInfo.getFiles()) {
                    File delMe = new File(downloadInfo.getLocation(), file.getFileName());
                    if (!FileUtils.deleteQuietly(delMe)) {
                        log.warn("file [" + delMe.getAbsolutePath() + "] from torrent with infohash [" + infohash + "] has not been deleted");
                    }
                }
            }

            // The map entry is removed only after the database row, so a failure in between leaves
            // the download still listed.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        FileUtils.deleteQuietly(getTorrentFile(infohash));
                        FileUtils.deleteQuietly(getResumeData(infohash));

                        dbHelper.delete(downloadInfo);
                        torrentsByInfohash.remove(infohash);

                        hideNotificationByInfoHash(infohash);

                        callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "successDelete");
                        sendLocalBroadcast(callbackIntent);

                        log.info("torrent deleted: " + infohash);
                    } catch (Exception e) {
                        callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "failureDelete");
                        sendLocalBroadcast(callbackIntent);

                        log.error("File delete error: " + e);
                    }
                }
            };
            Thread t = new Thread(r);
            t.start();
        }
    }

    /**
     * True only with an active network that is either not mobile or allowed on mobile by
     * useCellNetwork. No active network always means false.
     */
    private boolean canDownload() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && (useCellNetwork.get() || activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Decides whether a download request is a duplicate. An unknown infohash is never a duplicate.
     * Without a file index, the result is false as soon as any file's priority is other than
     * IGNORE, and true only when every file is IGNORE. With an index, e.g. 2, the result is true
     * when file 2's priority is not IGNORE.
     */
    private boolean alreadyDownload(final String infohash, final Integer fileIndex) {
        boolean result = false;

        DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
        if (downloadInfo != null) {
            if (fileIndex == null) {
                for (DownloadInfoFile file : downloadInfo.getFiles()) {
                    if (!file.getPriority().equals(Priority.IGNORE.name())) {
                        return result;
                    }
                }
                return true;
            } else {
                // Indexes the stored file list by position, which matches the file index because
                // records are created in index order.
                DownloadInfoFile file = downloadInfo.getFiles().get(fileIndex);
                if (!file.getPriority().equals(Priority.IGNORE.name())) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Re-adds a known download to the session using only local state: the stored .torrent file,
     * any resume data and the stored per-file priorities. Nothing is sent back to the UI; the
     * ADD_TORRENT alert reports the change.
     */
    private void download(final DownloadInfo info) {
        final String infohash = info.getInfohash();

        // With no .torrent file on disk the method only logs and returns, so the entry keeps its
        // stored state without a session handle.
        final File torrent = getTorrentFile(infohash);
        if (!torrent.exists()) {
            log.warn("Torrent file doesn't exist");
        } else {
            final File resumeData = getResumeData(infohash);

            TorrentInfo torrentInfo;
            try {
                torrentInfo = new TorrentInfo(torrent);
            } catch (Exception e) {
                long torrentLength = torrent == null ? 0 : torrent.length();
                String fileChecksum = Utils.getFileChecksum(torrent);

                // логируем ошибку и выходим
                log.error("error while getting TorrentInfo, infohash:{}, fileLength: {}, fileChecksum: {}",
                        infohash, torrentLength, fileChecksum, e);
                return;
            }

            // Sized by the stored file count. Each record writes its priority at its own index, so
            // a full, ordered record list fills every slot.
            final Priority[] priorities = new Priority[info.getFiles().size()];
            if (torrent.exists()) {

                for (DownloadInfoFile file : info.getFiles()) {
                    priorities[file.getIndex()] = Priority.valueOf(file.getPriority());
                }

                sessionManager.download(torrentInfo, new File(info.getLocation()), resumeData.exists() ? resumeData : null, priorities, null);
            } else {
                if (canDownload()) {
                    searchTorrentAsync(infohash, new TorrentSearchCallback() {

                        @Override
                        public void onSuccess(final File arg) {
                            for (DownloadInfoFile file : info.getFiles()) {
                                priorities[file.getIndex()] = Priority.valueOf(file.getPriority());
                            }

                            sessionManager.download(torrentInfo, new File(info.getLocation()), resumeData.exists() ? resumeData : null, priorities, null);
                        }

                        @Override
                        public void onError(Throwable e) {
                            log.warn("exception on continue torrent downloading: " + infohash, e);
                        }
                    });
                }
            }
        }
    }

    /**
     * Prefers the "torrent" file under the old private work directory and falls back to
     * "z.torrent" under the app cache directory. The returned file may not exist; callers check
     * exists() before reading it.
     */
    @NonNull
    protected File getTorrentFile(String infohash) {
        File file = new File(oldWorkDir, new File(infohash, "torrent").getAbsolutePath());
        if (!file.exists()) {
            file = new File(getAppCacheDir(), new File(infohash, "z.torrent").getAbsolutePath());
        }
        return file;
    }

    /**
     * Same two-place lookup as getTorrentFile, with a "resume" name in both places. The private
     * directory is fetched again here rather than read from oldWorkDir.
     */
    @NonNull
    private File getResumeData(String infohash) {
        File oldWorkDir = getApplicationContext().getDir("work", Context.MODE_PRIVATE);

        File file = new File(oldWorkDir, new File(infohash, "resume").getAbsolutePath());
        if (!file.exists()) {
            file = new File(getAppCacheDir(), new File(infohash, "resume").getAbsolutePath());
        }
        return file;
    }

    /**
     * Makes sure the .torrent file for infohash exists on disk, then reports it through the
     * callback. Sources are tried in order: a file already on disk, the remote cache, then a
     * magnet fetch through the session. Each step is skipped once the file exists.
     */
    @NonNull
    protected void searchTorrentAsync(final String infohash, final TorrentSearchCallback callback) {
        // Runs on the shared two-thread scheduler, so a slow network lookup delays other queued
        // searches and the progress task.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File torrent = getTorrentFile(infohash);
                    if (!torrent.exists()) {
                        try {
                            // The catalog host answers with a plain-text base URL for the cache.
                            // An empty or blank answer skips the cache download and moves on to
                            // the magnet step.
                            URL url = new URL(BuildConstants.CatalogServletHost + "/m/catalog/caches");
                            URLConnection connection = url.openConnection();

                            final String cacheURL;
                            try (InputStream in = connection.getInputStream()) {
                                cacheURL = IOUtils.toString(in, "UTF-8");
                            }
                            if (cacheURL != null && !cacheURL.trim().isEmpty()) {
                                // The cache path shards by the first two hex-character pairs, e.g.
                                // infohash ABCD1234 maps to /uploads/AB/CD/ABCD1234/0.z. An
                                // infohash shorter than four characters throws here, which is
                                // caught and leads to the magnet step.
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


                    // Last resort: asks the session for the metadata with a timeout of 90. A null
                    // result fails the whole search. Otherwise the bytes are saved to the same
                    // path that later lookups check.
                    if (!torrent.exists()) {
                        String uri = "magnet:?xt=urn:btih:" + infohash;
                        byte[] data = sessionManager.fetchMagnet(uri, 90);
                        if (data == null) {
                            log.warn("not found in torrent by magnet {}", uri);
                            throw new Exception("torrent not found " + uri);
                        }
                        FileUtils.writeByteArrayToFile(torrent, data);
                    }
                    // onSuccess runs on a new thread, so the parsing and disk checks in the
                    // callback don't hold a scheduler thread.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(torrent);
                        }
                    };
                    Thread t = new Thread(r);
                    t.start();
                } catch (Exception e) {
                    log.info("Exception" + e);
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * No type filter is returned. alert() picks what it handles with its own switch and ignores
     * the rest.
     */
    @Override
    public int[] types() {
        return null;
    }

    /**
     * Every per-torrent case maps the handle's hash to upper-case hex to find its record, and logs
     * and stops when none is found. State changes are written through dbHelper, and UI updates go
     * out as local broadcasts.
     */
    @Override
    public void alert(Alert<?> alert) {
        AlertType type = alert.type();
        String infoHash = null;

        switch (type) {
            // A torrent entering the session is resumed right away and marked LOADING. A record
            // without an id was never stored, so it is inserted; otherwise it is updated.
            case ADD_TORRENT:
                AddTorrentAlert a = (AddTorrentAlert) alert;
                a.handle().resume();
                infoHash = a.handle().infoHash().toString().toUpperCase();

                log.info("Getting downloadInfo by infohash: {}", infoHash);
                DownloadInfo downloadInfo = torrentsByInfohash.get(infoHash);
                if (downloadInfo == null) {
                    log.error("DownloadInfo not found");
                    break;
                }

                downloadInfo.setDownloadState(DownloadState.LOADING);

                if (downloadInfo.getId() == null) {
                    dbHelper.persist(downloadInfo);
                } else {
                    dbHelper.update(downloadInfo);
                }

                log.info("Torrent file added: " + infoHash);
                break;
            // Runs for each finished block and refreshes the live counters on the record. It also
            // saves resume data at most once per whole percent and clamps each file's length to
            // its total size.
            case BLOCK_FINISHED:
                BlockFinishedAlert b = (BlockFinishedAlert) alert;

                // Truncated percent, used as the index into the 101-slot array, e.g. progress
                // 0.999 gives 99 and only 1.0 gives 100.
                int p = (int) (b.handle().status().progress() * 100);

                infoHash = b.handle().infoHash().toString().toUpperCase();

                DownloadInfo downloadInfo2 = torrentsByInfohash.get(infoHash);
                if (downloadInfo2 == null) {
                    log.error("DownloadInfo not found");
                    break;
                }

                downloadInfo2.getTotalDownloaded().set(b.handle().status().totalDone());
                downloadInfo2.getTotalUploaded().set(b.handle().status().totalUpload());
                downloadInfo2.getDownloadSpeed().set(b.handle().status().downloadRate());
                downloadInfo2.getUploadSpeed().set(b.handle().status().uploadRate());

                int[] resumeProgress = resumeProgressByInfohash.get(infoHash);
                if (resumeProgress == null) {
                    // one slot per percent, 0..100
                    resumeProgress = new int[101];
                    resumeProgressByInfohash.put(infoHash, resumeProgress);
                }

                // Only the first block to reach a given percent triggers a save, e.g. the many
                // blocks finishing within 45% cause one save, not one per block.
                if (resumeProgress[p] == 0) {
                    resumeProgress[p] = 1;
                    b.handle().saveResumeData();
                }

                // fileProgress() is indexed by torrent file index, so each record reads its own
                // slot.
                for (DownloadInfoFile file : downloadInfo2.getFiles()) {
                    long downloaded = b.handle().fileProgress()[file.getIndex()];
                    file.setLength(Math.min(downloaded, file.getTotalLength()));
                }
                break;
            // Completion shows the finished notification first, then marks the record SUCCESSFUL
            // and broadcasts.
            case TORRENT_FINISHED:
                TorrentFinishedAlert f = (TorrentFinishedAlert) alert;
                String infohash = f.handle().infoHash().toString().toUpperCase();

                log.info("Getting downloadInfo by infohash: {}", infohash);
                DownloadInfo downloadInfo3 = torrentsByInfohash.get(infohash);
                if (downloadInfo3 == null) {
                    log.error("DownloadInfo not found");
                    break;
                }

                showNotificationByInfoHash(infohash);
                onTorrentCompleated(downloadInfo3);
                log.info("Torrent file added: " + infohash);
                break;
            // Persists PAUSED and sends the UI a fresh "send" update. It also runs after the pause
            // issued by the pauseResume command.
            case TORRENT_PAUSED:
                TorrentPausedAlert pa = (TorrentPausedAlert) alert;
                infoHash = pa.handle().infoHash().toString().toUpperCase();

                log.info("Getting downloadInfo by infohash: {}", infoHash);
                DownloadInfo downloadInfo4 = torrentsByInfohash.get(infoHash);
                if (downloadInfo4 == null) {
                    log.error("DownloadInfo not found");
                    break;
                }
                downloadInfo4.setDownloadState(DownloadState.PAUSED);
                dbHelper.update(downloadInfo4);

                JSONArray jsonArray = new JSONArray();
                for (DownloadInfoFile file : downloadInfo4.getFiles()) {
                    try {
                        if (!file.getPriority().equals(Priority.IGNORE.name())) {
                            JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo4, file);
                            jsonObject.put("lengthComputable", 1);
                            jsonArray.put(jsonObject);
                        }
                    } catch (JSONException e) {
                        log.error("exception send progress", e);
                    }
                }

                Intent in = new Intent("tv.getsee.mobilf.services.DownloadService");
                in.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
                in.putExtra("jsonArray", jsonArray.toString());
                sendLocalBroadcast(in);

                log.info("send paused: " + downloadInfo4.getInfohash());

                break;
            // A resumed torrent that already has everything is recorded as SUCCESSFUL rather than
            // LOADING. Either way the state is persisted after the broadcast.
            case TORRENT_RESUMED:
                TorrentResumedAlert r = (TorrentResumedAlert) alert;
                infoHash = r.handle().infoHash().toString().toUpperCase();

                log.info("Getting downloadInfo by infohash: {}", infoHash);
                DownloadInfo downloadInfo5 = torrentsByInfohash.get(infoHash);
                if (downloadInfo5 == null) {
                    log.error("DownloadInfo not found");
                    break;
                }

                TorrentStatus status = r.handle().status();
                if (!status.isFinished() && !status.isSeeding()) {
                    downloadInfo5.setDownloadState(DownloadState.LOADING);

                    JSONArray jsonArray5 = new JSONArray();
                    for (DownloadInfoFile file : downloadInfo5.getFiles()) {
                        try {
                            if (!file.getPriority().equals(Priority.IGNORE.name())) {
                                JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo5, file);
                                jsonObject.put("lengthComputable", 1);
                                jsonArray5.put(jsonObject);
                            }
                        } catch (JSONException e) {
                            log.error("exception send progress", e);
                        }
                    }

                    Intent in5 = new Intent("tv.getsee.mobilf.services.DownloadService");
                    in5.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
                    in5.putExtra("jsonArray", jsonArray5.toString());
                    sendLocalBroadcast(in5);
                } else {
                    downloadInfo5.setDownloadState(DownloadState.SUCCESSFUL);

                    JSONArray jsonArray5 = new JSONArray();
                    for (DownloadInfoFile file : downloadInfo5.getFiles()) {
                        try {
                            if (!file.getPriority().equals(Priority.IGNORE.name())) {
                                JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo5, file);
                                jsonObject.put("lengthComputable", 1);
                                jsonArray5.put(jsonObject);
                            }
                        } catch (JSONException e) {
                            log.error("exception send progress", e);
                        }
                    }

                    Intent in5 = new Intent("tv.getsee.mobilf.services.DownloadService");
                    in5.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
                    in5.putExtra("jsonArray", jsonArray5.toString());
                    sendLocalBroadcast(in5);
                }
                dbHelper.update(downloadInfo5);

                break;
            // The bencoded resume data is only broadcast with the infohash under a
            // "saveResumeData" command. Nothing in this class writes it to the resume path;
            // getResumeData only reads whatever exists there.
            case SAVE_RESUME_DATA:
                SaveResumeDataAlert s = (SaveResumeDataAlert) alert;
                infoHash = s.handle().infoHash().toString().toUpperCase();

                log.info("Resume data file saved for: " + infoHash);

                byte[] bytes = s.resumeData().bencode();

                Intent in2 = new Intent("tv.getsee.mobilf.services.DownloadService");
                in2.putExtra(DOWNLOAD_SERVICE_COMMAND, "saveResumeData");
                in2.putExtra(DOWNLOAD_INFOHASH, infoHash);
                in2.putExtra("bytes", bytes);

                sendLocalBroadcast(in2);

                break;
            // A storage error marks the record ERROR, persists it, removes the progress
            // notification and sends a "torrentFileError" broadcast instead of "send".
            case FILE_ERROR:
                FileErrorAlert fe = (FileErrorAlert) alert;
                infoHash = fe.handle().infoHash().toString().toUpperCase();

                log.info("Getting downloadInfo by infohash: {}", infoHash);
                DownloadInfo downloadInfo6 = torrentsByInfohash.get(infoHash);
                if (downloadInfo6 == null) {
                    log.error("DownloadInfo not found");
                    break;
                }

                downloadInfo6.setDownloadState(DownloadState.ERROR);
                dbHelper.update(downloadInfo6);

                hideNotificationByInfoHash(infoHash);

                JSONArray jsonArray6 = new JSONArray();
                for (DownloadInfoFile file : downloadInfo6.getFiles()) {
                    try {
                        if (!file.getPriority().equals(Priority.IGNORE.name())) {
                            JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo6, file);
                            jsonObject.put("lengthComputable", 1);
                            jsonArray6.put(jsonObject);
                        }
                    } catch (JSONException ex) {
                        log.error("exception send progress", ex);
                    }
                }

                Intent in6 = new Intent("tv.getsee.mobilf.services.DownloadService");
                in6.putExtra(DOWNLOAD_SERVICE_COMMAND, "torrentFileError");
                in6.putExtra("jsonArray", jsonArray6.toString());
                sendLocalBroadcast(in6);

                log.info("Exception store file: " + fe);

                break;
            // Tracker and DHT cases only log their details; they change no state.
            case TRACKER_REPLY:
                TrackerReplyAlert tr = (TrackerReplyAlert) alert;
                log.info("TRACKER_REPLY torrent:{}, peers: {}, category: {}, message: {}",
                        tr.torrentName(), tr.numPeers(), tr.category(), tr.message());
                break;

            case TRACKER_ANNOUNCE:
                TrackerAnnounceAlert ta = (TrackerAnnounceAlert) alert;
                log.info("TRACKER_ANNOUNCE torrent:{}, tracker url: {}, category: {}, message: {}",
                        ta.torrentName(), ta.trackerUrl(), ta.category(), ta.message());
                break;

            case TRACKER_ERROR:
                TrackerErrorAlert te = (TrackerErrorAlert) alert;
                log.info("TRACKER_ERROR torrent:{}, tracker url: {}, code: {}, message: {}",
                        te.torrentName(), te.trackerUrl(), te.getStatusCode(), te.getError().message());
                break;
            case TRACKER_WARNING:
                TrackerWarningAlert tw = (TrackerWarningAlert) alert;
                log.info("TRACKER_WARNING torrent:{}, tracker url: {}, category: {}, message: {}",
                        tw.torrentName(), tw.trackerUrl(), tw.category(), tw.warningMessage());
                break;
            case DHT_REPLY:
                DhtReplyAlert dhtAlert = (DhtReplyAlert) alert;
                log.info("DHT_REPLY torrent:{}, tracker url: {}, peers: {}, message: {}",
                        dhtAlert.torrentName(), dhtAlert.trackerUrl(), dhtAlert.numPeers(), dhtAlert.message());
                break;
            case DHT_ANNOUNCE:
                DhtAnnounceAlert dhtAnnounceAlert = (DhtAnnounceAlert) alert;
                log.debug("DHT_ANNOUNCE torrent:{}, tracker url: {}:{}, peers: {}, what: {}, message: {}",
                        dhtAnnounceAlert.infoHash().toHex(), dhtAnnounceAlert.ip(), dhtAnnounceAlert.port(),
                        dhtAnnounceAlert.what(), dhtAnnounceAlert.message());
                break;
            case DHT_OUTGOING_GET_PEERS:
                DhtOutgoingGetPeersAlert dhtPeers = (DhtOutgoingGetPeersAlert) alert;
                log.info("DHT_OUTGOING_GET_PEERS torrent:{}, tracker url: {}:{}, peers: {}, what: {}, message: {}",
                        dhtPeers.infoHash().toHex(), dhtPeers.endpoint().address(), dhtPeers.endpoint().port(),
                        dhtPeers.what(), dhtPeers.message());
                break;

            case DHT_ERROR:
                DhtErrorAlert dhtError = (DhtErrorAlert) alert;
                log.info("DHT_ERROR operation :{}, error: {}:{}, peers: {}, what: {}, message: {}",
                        dhtError.operation(), dhtError.error().message(), dhtError.what(), dhtError.message());
                break;
            default:
                break;
        }
    }

    /**
     * Marks a download finished, saves that to the database and frees its per-percent save
     * tracking. The final file list is then broadcast. It is reached from both the
     * TORRENT_FINISHED alert and the periodic check in run(), so it can run twice for one torrent.
     */
    private void onTorrentCompleated(final DownloadInfo downloadInfo) {
        downloadInfo.setDownloadState(DownloadState.SUCCESSFUL);
        dbHelper.update(downloadInfo);
        resumeProgressByInfohash.remove(downloadInfo.getInfohash());

        JSONArray jsonArray = new JSONArray();
        for (DownloadInfoFile file : downloadInfo.getFiles()) {
            try {
                if (!file.getPriority().equals(Priority.IGNORE.name())) {
                    JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo, file);
                    jsonObject.put("lengthComputable", 1);
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                log.error("exception send progress", e);
            }
        }

        Intent in = new Intent("tv.getsee.mobilf.services.DownloadService");
        in.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
        in.putExtra("jsonArray", jsonArray.toString());
        sendLocalBroadcast(in);
    }

    /**
     * The periodic tick, five seconds after each previous run. For every LOADING download with a
     * session handle, it either refreshes the progress notification and broadcast or, if the
     * session already reports finished or seeding, completes it. Any exception ends the tick, and
     * the next tick starts over.
     */
    @Override
    public void run() {
        try {
            for (String infohash : torrentsByInfohash.keySet()) {
                DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
                // Only LOADING entries are considered, so paused, errored and finished downloads
                // cost nothing here.
                if (downloadInfo.getDownloadState() == DownloadState.LOADING) {

                    TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
                    // A LOADING record without a handle, e.g. one removed for lack of network, is
                    // only logged on each tick until it is re-added.
                    if (torrentHandle == null) {
                        log.warn(String.format("torrentHandle is null when progressbar updating. Infohash: [%s]", downloadInfo.getInfohash()));
                    } else {
                        if (!torrentHandle.status().isFinished() && !torrentHandle.status().isSeeding()) {
                            showNotificationWithProgressByInfoHash(infohash, (int) (torrentHandle.status().progress() * 100));

                            JSONArray jsonArray = new JSONArray();
                            for (DownloadInfoFile file : downloadInfo.getFiles()) {
                                try {
                                    if (!file.getPriority().equals(Priority.IGNORE.name())) {
                                        JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo, file);
                                        jsonObject.put("lengthComputable", 1);
                                        jsonArray.put(jsonObject);
                                    }
                                } catch (JSONException ex) {
                                    log.error("exception send progress", ex);
                                }
                            }

                            Intent in = new Intent("tv.getsee.mobilf.services.DownloadService");
                            in.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
                            in.putExtra("jsonArray", jsonArray.toString());
                            sendLocalBroadcast(in);
                        } else {//на всякий случай
                            // Catches completion when no TORRENT_FINISHED alert has been handled
                            // for it; the record leaves LOADING, so this runs once.
                            showNotificationByInfoHash(infohash);
                            onTorrentCompleated(downloadInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("exception on update progress", e);
        }
    }

    /**
     * Shows the completed notification for a download. It reads the display name from the record's
     * attrs JSON, falling back to an empty name. The record must still be in the map, since its
     * attrs are read unconditionally.
     */
    private void showNotificationByInfoHash(String infoHash) {
        synchronized (timeOfStopNotyfiing) {
            long timeFromNotificationWasCanceled = System.currentTimeMillis() - timeOfStopNotyfiing.get();
            // A notification is shown only when more than 10 seconds separate the current time
            // from the stamp left by hideAllNotificationsFromDownloadService. The stamp starts at
            // 0.
            if (timeFromNotificationWasCanceled > TimeUnit.SECONDS.toMillis(10)) {

                DownloadInfo downloadInfo = torrentsByInfohash.get(infoHash);
                String attrs = downloadInfo.getAttrs();
                String rusName = "";
                try {
                    rusName = new JSONObject(attrs).getString("rusName");
                } catch (Exception e) {
                    log.error("JSON name err" + e.getMessage());
                }

                // The id is taken out of the map, reusing the progress notification's slot so
                // completion replaces it. Later bulk hides therefore leave this notification
                // alone.
                Integer notificationId = notificationIdByInfohash.remove(infoHash);
                if (notificationId == null) {
                    notificationId = nextNotificationId.incrementAndGet();
                }

                Intent notificationIntent = new Intent(this, MainGetseeActivity.class);
                notificationIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "openLocals");
                notificationIntent.putExtra("notificationId", notificationId);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The id doubles as the PendingIntent request code, so each download's tap intent
                // is kept separate instead of overwriting another's extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText("Загрузка " + rusName + " завершена");
                notificationBuilder.setContentIntent(contentIntent);

                Notification notification = notificationBuilder.build();
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Cancels only a notification whose id is still mapped. Unknown infohashes and
     * already-completed downloads are no-ops.
     */
    private void hideNotificationByInfoHash(String infoHash) {
        Integer notificationId = notificationIdByInfohash.remove(infoHash);
        if (notificationId != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Shows or updates the progress notification, under the same ten-second gate after a bulk
     * hide. Any progress above 99 goes to the completed variant instead.
     */
    private void showNotificationWithProgressByInfoHash(String infoHash, int progress) {
        if (progress > 99) {
            showNotificationByInfoHash(infoHash);
        } else {
            synchronized (timeOfStopNotyfiing) {
                long timeFromNotificationWasCanceled = System.currentTimeMillis() - timeOfStopNotyfiing.get();
                if (timeFromNotificationWasCanceled > TimeUnit.SECONDS.toMillis(10)) {
                    DownloadInfo downloadInfo = torrentsByInfohash.get(infoHash);
                    String attrs = downloadInfo.getAttrs();
                    String rusName = "";
                    try {
                        rusName = new JSONObject(attrs).getString("rusName");
                    } catch (Exception e) {
                        log.error("JSON name err" + e.getMessage());
                    }

                    // Unlike the completed variant, the id is kept in the map, so each tick
                    // updates the same notification rather than stacking new ones.
                    Integer notificationId = notificationIdByInfohash.get(infoHash);
                    if (notificationId == null) {
                        notificationId = nextNotificationId.incrementAndGet();
                        notificationIdByInfohash.put(infoHash, notificationId);
                    }
                    Intent notificationIntent = new Intent(this, MainGetseeActivity.class);
                    notificationIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "openLocals");
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // A determinate bar out of 100, e.g. progress 45 draws a bar 45% full.
                    notificationBuilder.setProgress(100, progress, false);
                    notificationBuilder.setContentText("Загрузка : " + rusName);
                    notificationBuilder.setContentIntent(contentIntent);

                    Notification notification = notificationBuilder.build();
                    notificationManager.notify(notificationId, notification);
                }
            }
        }
    }

    /**
     * Cancels every mapped notification and records the time, which closes the ten-second gate in
     * both show methods. Holding the lock keeps a show call from slipping in between.
     */
    private void hideAllNotificationsFromDownloadService() {
        synchronized (timeOfStopNotyfiing) {
            int size = notificationIdByInfohash.size();
            log.info("hiding {} notifications.", size);
            // The key set is a live view of the concurrent map; removing entries while looping
            // over it is allowed and does not throw.
            Set<String> infohashs = notificationIdByInfohash.keySet();
            for (String infohash : infohashs) {
                hideNotificationByInfoHash(infohash);
            }
            timeOfStopNotyfiing.set(System.currentTimeMillis());
        }
    }

    /**
     * Resolves the external cache directory on first use and caches it. Until storage is available
     * it keeps returning null and retries on the next call.
     */
    private synchronized File getAppCacheDir() {
        if (cacheDir == null) {
            cacheDir = getExternalCacheDir();
        }

        return cacheDir;
    }

    /**
     * All replies go through LocalBroadcastManager, so they reach only receivers in this app's
     * process.
     */
    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
    }

    /**
     * Each proxy helper follows one pattern: copy the current session settings, change one group,
     * apply them back. A session not yet started returns no settings, and the helper does nothing.
     */
    private void disableTrackerProxy() {
        SettingsPack settings = sessionManager.settings();
        if (settings != null) {
            log.info("disable tracker proxy");

            settings.setBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue(), false);

            sessionManager.applySettings(settings);
        }
    }

    private void enableTrackerProxy() {
        SettingsPack settings = sessionManager.settings();
        if (settings != null) {
            log.info("enable tracker proxy");

            settings.setBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue(), true);

            sessionManager.applySettings(settings);
        }
    }

    private void disablePeersProxy() {
        SettingsPack settings = sessionManager.settings();
        if (settings != null) {
            log.info("disable peer proxy");

            settings.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), false);

            sessionManager.applySettings(settings);
        }
    }

    private void enablePeersProxy() {
        SettingsPack settings = sessionManager.settings();
        if (settings != null) {
            log.info("enable peer proxy");

            settings.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), true);

            sessionManager.applySettings(settings);
        }
    }

    private void enableProxy() {
        SettingsPack settings = sessionManager.settings();
        if (settings != null) {
            log.info("enable proxy");

            settings.setString(settings_pack.string_types.proxy_hostname.swigValue(), "127.0.0.1");
            settings.setInteger(settings_pack.int_types.proxy_port.swigValue(), 9050);
            settings.setInteger(settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.socks5.swigValue());
            settings.setBoolean(settings_pack.bool_types.proxy_hostnames.swigValue(), true);

            sessionManager.applySettings(settings);
        }
    }

    /**
     * Clears host, port and type and stops resolving hostnames through the proxy. It leaves the
     * tracker and peer flags untouched, which is why the watchdog listener clears them separately.
     */
    private void disableProxy() {
        SettingsPack settings = sessionManager.settings();
        if (settings != null) {
            log.info("disable proxy");

            settings.setString(settings_pack.string_types.proxy_hostname.swigValue(), "");
            settings.setInteger(settings_pack.int_types.proxy_port.swigValue(), 0);
            settings.setInteger(settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.none.swigValue());
            settings.setBoolean(settings_pack.bool_types.proxy_hostnames.swigValue(), false);
            sessionManager.applySettings(settings);
        }
    }

    /**
     * Writes the same policy value to both incoming and outgoing connections, so the two
     * directions always match.
     */
    private void changeEncryption(int value) {
        SettingsPack settings = sessionManager.settings();
        if (settings != null) {
            settings.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), value);
            settings.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), value);

            sessionManager.applySettings(settings);
        }
    }
}
