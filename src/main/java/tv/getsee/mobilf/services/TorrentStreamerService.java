package tv.getsee.mobilf.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.github.se_bastiaan.torrentstream.StreamStatus;
import com.github.se_bastiaan.torrentstream.Torrent;
import com.github.se_bastiaan.torrentstream.TorrentOptions;
import com.github.se_bastiaan.torrentstreamserver.TorrentServerListener;
import com.github.se_bastiaan.torrentstreamserver.TorrentStreamServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.DBDownloadInfoHelper;
import tv.getsee.mobilf.MainGetseeActivity;
import tv.getsee.mobilf.media.MediaPlugin;
import tv.getsee.mobilf.orbot.OrbotWatchDog;
import tv.getsee.mobilf.orbot.OrbotWatchDogListener;

public class TorrentStreamerService extends Service implements TorrentServerListener {

    /**
     * Keys of the extras read from command intents; the value under STREAM_SERVICE_COMMAND selects
     * the branch taken in onStartCommand.
     */
    public static final String STREAM_SERVICE_COMMAND = "command";
    public static final String STREAM_SERVICE_SHARE = "share";
    public static final String STREAM_SERVICE_INFO_HASH = "info_hash";
    public static final String STREAM_SERVICE_FILE_URL = "file_url";
    public static final String STREAM_SERVICE_FILE_INDEX = "file_index";
    public static final String STREAM_SERVICE_PLAYER_TYPE = "STREAM_SERVICE_PLAYER_TYPE";
    public static final String STREAM_SERVICE_CONNECTION_TYPE = "connection_type";
    public static final String STREAM_SERVICE_FILE = "file";
    public static final String STREAM_SERVICE_WORK_DIR = "work_dir";
    public static final String STREAM_SERVICE_WORK_DIR_STREAM = "work_dir_stream";
    public static final String STREAM_SERVICE_CALLBACK = "callback";
    public static final String STREAM_SERVICE_ANTOLOGY_NAME = "antology_name";
    private static final String ACTION = "ResumeApp";
    private static final Logger log = LoggerFactory.getLogger(TorrentStreamerService.class);
    /**
     * Same id for the foreground notification, its per-share text updates and its cancellation in
     * onDestroy.
     */
    public static final int STREAMING_NOTIFICATION_ID = 10;
    public static final int REQUEST_CODE = 101;

    /**
     * Guards startTorrentStream so the engine is started at most once per service instance;
     * nothing in this class sets it back to false.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Wall-clock millis of the last progress broadcast sent from onStreamProgress, used to
     * throttle broadcasts.
     */
    private final AtomicLong lastTimeUpdate = new AtomicLong();
    /**
     * Connection type passed with the last stream command, compared with ConnectivityManager type
     * constants when the buffering timeout fires.
     */
    private final AtomicInteger networkInfo = new AtomicInteger();
    /**
     * Latest buffer percent reported by the server; reset to 0 for each stream, and the timeout
     * treats 0 as no data received.
     */
    private final AtomicInteger streamBufferProgress = new AtomicInteger();
    /**
     * While true, progress broadcasts are sent and streamStopIfBufferisationFinished leaves the
     * service running; set by stream commands, cleared by stop-send-progress.
     */
    private final AtomicBoolean bufferisationInProgress = new AtomicBoolean();

    /**
     * Pending buffering timeout, or null when none is armed; replaced and cleared only inside the
     * synchronized schedule helpers.
     */
    private volatile ScheduledFuture timerTask;
    private final ScheduledExecutorService currentTimer = Executors.newSingleThreadScheduledExecutor();
    private final OrbotWatchDog watchDog = OrbotWatchDog.getInstance();

    private volatile TorrentStreamServer torrentStreamServer;
    private volatile DBDownloadInfoHelper dbHelper;

    /**
     * Copied into every broadcast; -1 when a command carries none, and overwritten by every
     * command, including stop commands.
     */
    private volatile long callbackId;

    private volatile String playerType;
    private volatile long shareId;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;


    /**
     * The service is only started, never bound; any bind attempt throws.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * When the user removes the app's task, the pending timeout is cancelled and the service
     * stops, so onDestroy tears the stream down.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        log.info("catch onTaskRemoved, stopping service");
        cancelBufferTimeoutSchedule();
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.onStartSession(this);

        // The listener does nothing; it is registered under this class as key and removed by the
        // same key in onDestroy.
        watchDog.addListener(getClass(), new OrbotWatchDogListener() {
            @Override
            public void onDisabled() {
            }
        });


        dbHelper = new DBDownloadInfoHelper(getApplicationContext());
        bufferisationInProgress.set(false);


        // Prepare intent which is triggered if the
        // notification is selected

        notificationManager = NotificationManagerCompat.from(this);


        // Tapping the notification opens the main activity in a new task.
        ComponentName component = new ComponentName(getApplicationContext(), MainGetseeActivity.class);
        Intent intent = Intent.makeMainActivity(component);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE, intent, 0);

        int iconResource;
        // The icon is looked up by name at runtime; getIdentifier returns 0 when no such drawable
        // exists.
        iconResource = getResources().getIdentifier("icon", "drawable", getPackageName());

        // build notification
        notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(iconResource)
                        .setContentTitle("GetSee")
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentIntent(pIntent);


        // The server is a shared singleton with fixed host and port; the listener added here is
        // removed in onDestroy, so callbacks end with the service.
        torrentStreamServer = TorrentStreamServer.getInstance();
        torrentStreamServer.setServerHost("127.0.0.1");
        torrentStreamServer.setServerPort(8080);
        torrentStreamServer.addListener(this);


        log.info("created service: added listener to TorrentStreamServer {}:{}", "127.0.0.1", 8080);


        // Going foreground with a generic text; onStartCommand later replaces the text with the
        // share name.
        Notification notification = notificationBuilder.setContentText("Просмотр видео").build();
        startForeground(STREAMING_NOTIFICATION_ID, notification);
    }




    /**
     * Every path, including a null intent or null extras, returns the superclass result, so
     * restart behaviour is the platform default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            log.info("receive null intent");
            return super.onStartCommand(intent, flags, startId);
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            log.info("receive intent with null extras");
            return super.onStartCommand(intent, flags, startId);
        }

        String command = extras.getString(STREAM_SERVICE_COMMAND);
        log.info("receive {} command", command);

        // Read before dispatch, so the callback id of any command, not only stream, applies to all
        // later broadcasts.
        callbackId = extras.getLong(STREAM_SERVICE_CALLBACK, -1);

        // a missing command is treated as "stream"
        if ("stream".equals(command) || command == null) {
            // Set first so progress broadcasts flow and a streamStopIfBufferisationFinished
            // arriving during setup does not stop the service.
            bufferisationInProgress.set(true);

            File workDir = (File) extras.get("work_dir_stream");
            // Bundle getters default to 0 for absent keys, so a missing share id, file index or
            // connection type becomes 0.
            Long shareId = extras.getLong(STREAM_SERVICE_SHARE);
            String url = extras.getString(STREAM_SERVICE_FILE_URL);
            Integer fileIndex = extras.getInt(STREAM_SERVICE_FILE_INDEX);
            String playerType = extras.getString(STREAM_SERVICE_PLAYER_TYPE);
            Integer connectionType = extras.getInt(STREAM_SERVICE_CONNECTION_TYPE);
            String infoHash = extras.getString(STREAM_SERVICE_INFO_HASH);
            String antologyName = extras.getString(STREAM_SERVICE_ANTOLOGY_NAME);
            log.info("Attempt to play share {} with id {}", antologyName, shareId);


            // обновляем сообщение в нотификацыи
            notificationManager.notify(STREAMING_NOTIFICATION_ID, notificationBuilder.setContentText("Просмотр " + antologyName).build());

            try {
                // Stored JSON options; when absent an empty object is used, which makes both proxy
                // flags false.
                String jsonOpts = dbHelper.getProperty("profile-opts");
                JSONObject profileOpts = jsonOpts == null ? new JSONObject() : new JSONObject(jsonOpts);

                    // The isNull check runs first so a missing or JSON-null key gives false
                    // instead of getBoolean throwing; e.g. {"trackerProxy":true} gives
                    // trackerProxy true and peersProxy false.
                    boolean trackerProxy = !profileOpts.isNull("trackerProxy") && profileOpts.getBoolean("trackerProxy");
                    boolean peersProxy = !profileOpts.isNull("peersProxy") && profileOpts.getBoolean("peersProxy");

                    stream(workDir, shareId, url, fileIndex, playerType, connectionType, infoHash, trackerProxy, peersProxy);


            } catch (Exception e) {
                // Failures from parsing or stream setup are only logged: no error broadcast is
                // sent and bufferisationInProgress stays true.
                log.error("exception on start streaming for share {} by url {}", shareId, url, e);
            }
        } else if ("stream-stop".equals(command)) {
            // super.stopService goes to the base implementation, skipping this class's override,
            // so the engine is stopped later in onDestroy.
            stopStream();
            super.stopService(new Intent(this, TorrentStreamerService.class));
        } else if ("stop-send-progress".equals(command)) {
            // Only mutes progress broadcasts; the stream keeps running.
            bufferisationInProgress.set(false);
        } else if ("streamStopIfBufferisationFinished".equals(command)) {
            log.info("streamStopIfBufferisationFinished command, bufferisationInProgress value: {}", bufferisationInProgress);
            // Stops only when buffering is not flagged, that is after stop-send-progress or before
            // any stream command; otherwise the command is ignored.
            if (!bufferisationInProgress.get()) {
                cancelBufferTimeoutSchedule();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs only when stopService is invoked on this service object itself; stopping the engine
     * first, then delegating.
     */
    @Override
    public boolean stopService(final Intent name) {
        log.info("stopService service");
        stopTorrentStream();

        return super.stopService(name);
    }

    /**
     * Teardown order: engine, server listener, watchdog listener, scheduler (shutdownNow
     * interrupts a running timeout task), then the notification.
     */
    @Override
    public void onDestroy() {
        log.info("onDestroy service");
        stopTorrentStream();
        torrentStreamServer.removeListener(this);
        watchDog.removeListener(getClass());
        currentTimer.shutdownNow();

        notificationManager.cancel(STREAMING_NOTIFICATION_ID);

        super.onDestroy();
        super.stopService(new Intent(this, TorrentStreamerService.class));

        log.info("onDestroy service finished");
        FlurryAgent.onEndSession(this);
    }


    /**
     * Synchronized, so overlapping stream requests run one after another. The previous work
     * directory and stream are removed before new options are set, then progress is reset, the
     * timeout armed and the stream started off the calling thread.
     */
    public synchronized void stream(final File workDir, final long shareId, final String url, final Integer fileIndex, final String playerType, int networkInfo, final String infoHash, boolean trackerProxy, boolean peersProxy) throws Exception {
        this.shareId = shareId;

        if (workDir.exists()) {
            deleteFolder(workDir);
        }

        // The running stream is stopped before the server receives new options.
        if (torrentStreamServer.isStreaming()) {
            torrentStreamServer.stopStream();
        }

        this.playerType = playerType;

        log.debug("Start torrent stream. url = {}, fileIndex = {}, playerType = {}, networkInfo = {}, ",
                url, fileIndex, playerType, networkInfo);

        // Each stream gets a fresh subfolder named by the current millis, e.g. workDir/<millis>;
        // mkdirs also recreates workDir deleted above.
        File saveLocation = new File(workDir, "/" + System.currentTimeMillis());
        saveLocation.mkdirs();

        // With removeFilesAfterStop the downloaded data is removed when the stream stops.
        TorrentOptions options = new TorrentOptions.Builder()
                .saveLocation(saveLocation)
                .trackerProxy(trackerProxy)
                .peersProxy(peersProxy)
                .removeFilesAfterStop(true)
                .build();

        log.info("torrent-stream: settings {}", options);

        torrentStreamServer.setTorrentOptions(options);

        // Only the first stream of this instance starts the engine; later calls just set options
        // and start a new stream.
        if (started.compareAndSet(false, true)) {
            torrentStreamServer.startTorrentStream();
        }

        // Broadcasting 0 right away lets the receiver show buffering from the start; the timeout
        // is 60 * 1000 = 60000 ms.
        streamBufferProgress.set(0);
        onProgressChanged();
        this.networkInfo.set(networkInfo);
        startBufferTimeoutSchedule(60 * 1000, infoHash);

        // startStream runs on AsyncTask's shared executor so the main thread returns at once; its
        // failures are only logged.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    torrentStreamServer.startStream(url, fileIndex);
                } catch (Exception e) {
                    log.error("exception on start torrentStreamServer for share {} by url {}", shareId, url, e);
                }
            }
        });
    }

    /**
     * Stops the stream if one is running and cancels the timeout, then cancels notification id 2,
     * which differs from STREAMING_NOTIFICATION_ID.
     */
    public synchronized void stopStream() {
        if (torrentStreamServer.isStreaming()) {
            torrentStreamServer.stopStream();
        }
        cancelBufferTimeoutSchedule();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
    }

    /**
     * Stops the whole engine; the started flag keeps its value.
     */
    public synchronized void stopTorrentStream() {
        torrentStreamServer.stopTorrentStream();
    }

    /**
     * stopSelf only asks for destruction, so the cancel and the error broadcast below still run;
     * receivers get command "exception" with the message.
     */
    public synchronized void stopStreamWithError(final String errorMsg) {
        stopSelf();
        cancelBufferTimeoutSchedule();

        Intent intent = new Intent("tv.getsee.mobilf.services.TorrentStreamerService");
        intent.putExtra("command", "exception");
        intent.putExtra("exception", errorMsg);
        sendLocalBroadcast(intent);
    }


    /**
     * The callback id lets receivers match the broadcast to the command that caused it.
     */
    public void sendLocalBroadcast(Intent intent) {
        intent.putExtra("callback", callbackId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    public long getShareId() {
        return shareId;
    }


    /**
     * Records an analytics event, then sends a final progress of 100 and a stream-start with the
     * url and player type; separate try blocks keep a failed progress broadcast from blocking
     * stream-start.
     */
    @Override
    public void onServerReady(final String url) {

        log.info("torrent-stream: streaming url {}", url);

        Map<String, String> params = new HashMap<>();
        params.put("shareId", "" + shareId);
        params.put("utm_source", MediaPlugin.UTM_SOURCE);
        FlurryAgent.logEvent("Android:Stream:StartPlaying", params);

        try {
            Intent intent = new Intent("tv.getsee.mobilf.services.TorrentStreamerService");
            intent.putExtra("progress", 100);
            intent.putExtra("command", "progress");

            sendLocalBroadcast(intent);

        } catch (Exception e) {
            log.error("exception on send progress", e);
        }

        Intent intent = new Intent("tv.getsee.mobilf.services.TorrentStreamerService");
        try {
            intent.putExtra("url", url);
            intent.putExtra("command", "stream-start");
            intent.putExtra("playerType", playerType);

            sendLocalBroadcast(intent);

        } catch (Exception e) {
            log.error("exception on send player action", e);
        }
    }

    @Override
    public void onStreamPrepared(Torrent torrent) {
        log.info("onStreamPrepared: " + torrent);
    }

    @Override
    public void onStreamStarted(Torrent torrent) {
        log.info("onStreamStarted: {}", torrent);
    }

    /**
     * Same steps as stopStreamWithError, with the fixed text "0" as the exception extra.
     */
    @Override
    public void onStreamError(Torrent torrent, Exception e) {
        log.error("onStreamError: {}", torrent, e);

        stopSelf();
        cancelBufferTimeoutSchedule();

        Intent intent = new Intent("tv.getsee.mobilf.services.TorrentStreamerService");
        intent.putExtra("command", "exception");
        intent.putExtra("exception", "0");
        sendLocalBroadcast(intent);
    }

    @Override
    public void onStreamReady(Torrent torrent) {
        log.info("onStreamReady: " + torrent);
    }


    @Override
    public void onStreamProgress(final Torrent torrent, final StreamStatus status) {
        // Stored on every callback, so the timeout sees any progress even while broadcasts are
        // muted.
        streamBufferProgress.set(status.bufferProgress);

        // Broadcasts at most once per second and only while buffering is flagged; e.g. callbacks
        // 400 ms and 1100 ms after the last send give one broadcast, at 1100. lastTimeUpdate moves
        // only when a broadcast is sent.
        if (System.currentTimeMillis() - lastTimeUpdate.get() > 1000) {
            log.info("onStreamProgress: " + torrent + " " + status);
            if (bufferisationInProgress.get()) {
                lastTimeUpdate.set(System.currentTimeMillis());
                onProgressChanged();
            }
        }

    }

    /**
     * Sends whatever value streamBufferProgress holds at call time.
     */
    private void onProgressChanged() {
        try {
            Intent intent = new Intent("tv.getsee.mobilf.services.TorrentStreamerService");
            intent.putExtra("progress", streamBufferProgress.get());
            intent.putExtra("command", "progress");

            sendLocalBroadcast(intent);

        } catch (Exception e) {
            log.error("exception on send progress", e);
        }
    }


    @Override
    public void onStreamStopped() {
        log.info("onStreamStopped");
    }


    /**
     * Deletes depth-first; listFiles returns null for a plain file or on error, and then only the
     * file itself is deleted. Delete results are ignored.
     */
    private void deleteFolder(File file) {

        File[] files = file.listFiles();

        if (files != null) {
            for (File innerFile : files) {
                if (innerFile.isDirectory()) {
                    deleteFolder(innerFile);
                } else {
                    innerFile.delete();
                }
            }
        }

        file.delete();
    }


    /**
     * Cancels any pending timeout first so at most one is armed. When it fires with progress still
     * 0: Wi-Fi or Ethernet only logs an analytics event; mobile logs one and stops with an error
     * unless a proxy is enabled; other connection types do nothing.
     */
    private synchronized void startBufferTimeoutSchedule(long timeout, final String infoHash) {
        log.debug("Buffer timeout schedule started with timeout = {}", timeout);

        cancelBufferTimeoutSchedule();

        timerTask = currentTimer.schedule(new Runnable() {
            @Override
            public void run() {
                try {

                    if (streamBufferProgress.get() == 0) {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("shareId", "" + shareId);
                        params.put("utm_source", MediaPlugin.UTM_SOURCE);

                        if (ConnectivityManager.TYPE_WIFI == networkInfo.get() || ConnectivityManager.TYPE_ETHERNET == networkInfo.get()) {
                            FlurryAgent.logEvent("Android:Stream:BufferingTimeout:WiFi_Ethernet", params);

                        } else if (networkInfo.get() == ConnectivityManager.TYPE_MOBILE) {
                            log.debug("stream buffering timeout reached. Infohash is {}", infoHash);

                            FlurryAgent.logEvent("Android:Stream:BufferingTimeout:Mobile", params);

                            String jsonOpts = dbHelper.getProperty("profile-opts");
                            JSONObject profileOpts = null;
                            if (jsonOpts == null) {
                                profileOpts = new JSONObject();
                            } else {
                                profileOpts = new JSONObject(jsonOpts);
                            }

                            // True only when both proxy options are missing or false; e.g.
                            // {"peersProxy":true} makes it false and the stream continues.
                            boolean needToShowErrorDialog = (profileOpts.isNull("trackerProxy") || !profileOpts.getBoolean("trackerProxy")) &&
                                    (profileOpts.isNull("peersProxy") || !profileOpts.getBoolean("peersProxy"));

                            if (needToShowErrorDialog) {
                                stopStreamWithError("Проблема с загрузкой торрент файла. Воспользуйтесь встроенным прокси!");
                            }
                        }

                    }


                } catch (Exception e) {
                    log.error("exception on handle timeout for infohash is {}", infoHash, e);
                }
            }

        }, timeout, TimeUnit.MILLISECONDS);

    }

    /**
     * cancel(true) also interrupts the task if it is already running; clearing the field marks
     * that no timeout is armed.
     */
    private synchronized void cancelBufferTimeoutSchedule() {
        if (timerTask != null) {
            timerTask.cancel(true);
            timerTask = null;
        }
    }

}
