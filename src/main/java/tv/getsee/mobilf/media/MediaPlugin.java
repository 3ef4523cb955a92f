/*
 * Bridges a Cordova web layer to native media playback, torrent streaming, analytics events,
 * key-value storage and app-level utilities. Each `execute` call stores its CallbackContext under
 * a fresh numeric id, and that id travels as a "callback" extra through started activities, the
 * streaming service and local broadcasts until some handler answers it. Torrent playback either
 * opens already-downloaded files or finds the .torrent file and starts TorrentStreamerService. The
 * service then reports buffering progress, errors and a ready stream URL back through a local
 * broadcast receiver. The stream launches only once the web side reports via `adsFinished` that
 * its ads are done.
 */
package tv.getsee.mobilf.media;

import android.app.Activity;
import android.app.Notification;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.keyes.youtube.OpenYouTubePlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.AbstractTorrentPlugin;
import tv.getsee.mobilf.DBDownloadInfoHelper;
import tv.getsee.mobilf.GetseeApp;
import tv.getsee.mobilf.Utils;
import tv.getsee.mobilf.VkontakteActivity;
import tv.getsee.mobilf.ads.BannerTypeEnum;
import tv.getsee.mobilf.dirchooser.StorageChooserActivity;
import tv.getsee.mobilf.download.TorrentSearchCallback;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobilf.download.jlibtorrent.DownloadState;
import tv.getsee.mobilf.services.TorrentStreamerService;
import tv.getsee.mobilf.utils.LogReporter;
import tv.getsee.mobilf.utils.NameAnalyzer;
import tv.getsee.mobilf.workers.NotificationWorker;

/**
 * Relies on inherited members for torrent work: `sessionManager`, `workDir`, `baseUrl`,
 * `connectivityManager`, `searchTorrentAsync`, `getTorrentFile` and `defaultSettings`.
 * `playVideoLogic` assigns `workDir` and `baseUrl` before other methods read them.
 */
public class MediaPlugin extends AbstractTorrentPlugin{
    /**
     * Local broadcast action that `receiverFromMain` listens on; the launching activity uses it to
     * pass data from a notification tap.
     */
    public static final String MAIN_GETSEE_ACTIVITY = "tv.getsee.mobilf.MainGetseeActivity";

    private static final Logger log = LoggerFactory.getLogger(MediaPlugin.class);

    /**
     * Outgoing local broadcast action used by this plugin for commands such as "getIntent" and the
     * banner show/close commands.
     */
    public static final String TV_GETSEE_MOBILE_SERVICES_MEDIA_PLUGIN_FILTER = "tv.getsee.mobilf.media.MediaPlugin";

    // codes of intents
    private static final int ACTIVITY_CODE_PLAY_MEDIA = 7;
    private static final int ACTIVITY_CODE_SELECT_DIR = 8;
    /**
     * Request code passed with the player launched by `startStream`. Its result is only logged, in
     * `onActivityResult`.
     */
    public static final int ACTIVITY_CODE_STREAM_TORRENT = 9;
    private static final int AUTH_VK = 11;
    /**
     * Request code for the browser picker started by `openUrl`; its result goes to
     * `handleBrowserIntent`, which remembers the choice.
     */
    private static final int REQUEST_CODE_MY_PICK = 13;

    /**
     * Database property key holding the chosen browser as a flattened ComponentName string, read
     * back by `openUrl`.
     */
    private static final String BROWSER_NAME = "browser_name";

    /**
     * Action filter for broadcasts from TorrentStreamerService. `receiver` handles its "progress",
     * "exception" and "stream-start" commands.
     */
    public static final String TV_GETSEE_MOBILE_SERVICES_TORRENT_STREAMER_SERVICE = "tv.getsee.mobilf.services.TorrentStreamerService";

    /**
     * Static and volatile so any thread building an analytics event sees the latest value. It is
     * set from the stored postback JSON by `initUtmSource`, and it stays null when that file is
     * absent or has no usable key.
     */
    public static volatile String UTM_SOURCE;

    /**
     * Id source for `callbacks`; ids start at 1 and grow by one per `execute` call, so the first
     * request gets id 1.
     */
    private final AtomicLong callbackIdGenerator = new AtomicLong();
    /**
     * Pending JS callbacks keyed by id. One-shot answers remove the entry; progress-style answers
     * use `get` plus keepCallback so later results can reuse it. The map is concurrent because
     * broadcast receivers, the UI thread and Cordova's thread pool all touch it.
     */
    private final Map<Long, CallbackContext> callbacks = new ConcurrentHashMap<Long, CallbackContext>();

    /**
     * True from the start of `playVideoLogic` until a torrent is found or a local file is played.
     * `cancelPlay` uses it to tell a cancel during source search apart from a cancel during
     * buffering.
     */
    private final AtomicBoolean searchSources = new AtomicBoolean();
    /**
     * Gate for launching the stream player. `playVideoLogic` clears it, the "adsFinished" action
     * sets it, and the polling task started on "stream-start" waits for it.
     */
    private final AtomicBoolean adsFinished = new AtomicBoolean();
    /**
     * Caches whether the push token event was already reported, so the database is consulted at
     * most until it becomes true.
     */
    private final AtomicBoolean tokenSended = new AtomicBoolean();

    /**
     * Share id of the latest playback request; analytics events in `cancelPlay` and the
     * torrent-not-found path read it.
     */
    private volatile Long currentShareId;

    /**
     * Reset to FIRST_NOTIFICATION_ID in `pluginInitialize`; the two bounds below define the id
     * range reserved for notifications.
     */
    private final AtomicInteger notificationId = new AtomicInteger();
    private static final int FIRST_NOTIFICATION_ID = 20051;
    private static final int LAST_NOTIFICATION_ID = 20100;
    /**
     * Built once in `pluginInitialize` with the app icon, title, high priority and
     * sound/vibrate/lights defaults.
     */
    private NotificationCompat.Builder notificationBuilder;
    private DBDownloadInfoHelper dbHelper;
    /**
     * Single-threaded and static, so every plugin instance shares it. It also serves as the lock
     * that guards `future` inside the receiver and the polling task.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> future;
    /**
     * Set from the service's "stream-start" broadcast and consumed by `startStream`. `startStream`
     * nulls `streamUrl` after use, so one broadcast launches the player at most once.
     */
    private String streamPlayerType;
    private String streamUrl;
    /**
     * Action filter for `browserReceiver`, which `onResume` registers.
     */
    private static final String GS_BROWSER_SELECT = "gs.browser.select";

    /**
     * Bundle from a notification-launched start, written by `receiverFromMain` and read by
     * `getDataFromNotification`. Every access goes through `syncDataFromNotyfication`, which is
     * also the wait/notify monitor.
     */
    private Bundle dataFromNotyfication;
    private final Object syncDataFromNotyfication = new Object();

    private static final int YOUTUBE_VIDEO = 12;
    /**
     * Player type value meaning "open directly with the default video app"; any other value shows
     * a chooser instead.
     */
    private static final String PLAYER_DEFAULT = "player_default";
    private static final String PLAYER_CHOOSER = "player_chooser";

    /**
     * Handles status broadcasts from TorrentStreamerService. Each broadcast carries a "command"
     * and the JS callback id that started the stream. Any exception, including missing extras, is
     * caught and logged with the command and id, so a bad broadcast never crashes the app.
     */
    private volatile BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String command = "";
            // Value -2 marks "not read yet" in the catch-block log, and -1 marks a broadcast that
            // carried no callback id.
            long callback = -2;
            try {
                command = intent.getExtras().getString("command");
                callback = intent.getExtras().getLong("callback",-1);
                log.info("received service command {}", command);
                if ("progress".equals(command)) {
                    int buffer = intent.getExtras().getInt("progress");
                    // 100 or more means buffering is done: the JS callback is answered once and
                    // removed, and the service is told to stop sending progress. Below 100, the
                    // percentage goes out as a kept-alive result; for example, 40 reaches JS as
                    // OK(40) and the callback stays registered.
                    if(buffer>=100) {
                        CallbackContext ctx = callbacks.remove(callback);
                        if (ctx != null) ctx.success();

                        // Started from Cordova's thread pool, so the receiver, which runs on the
                        // main thread, returns without waiting on `startService`.
                        final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentStreamerService.class);
                        serviceIntent.putExtra("command", "stop-send-progress");
                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {cordova.getActivity().startService(serviceIntent);}});
                    } else{
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, buffer);
                        pluginResult.setKeepCallback(true);
                        CallbackContext ctx = callbacks.get(callback);
                        if (ctx != null) ctx.sendPluginResult(pluginResult);
                    }
                } else if ("exception".equals(command)) {
                    // stop service
                    final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentStreamerService.class);
                    serviceIntent.putExtra("command", "stream-stop");
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {cordova.getActivity().startService(serviceIntent);}});

                    // Any error stops the stream first, then the pending callback fails. A numeric
                    // code such as "3" goes to JS as error(3); anything non-numeric, such as
                    // "timeout", falls into the NumberFormatException branch and goes as the text
                    // "timeout".
                    Object exceptionObj = intent.getExtras().get("exception");
                    try{
                        int exception = Integer.valueOf(exceptionObj.toString());
                        CallbackContext ctx = callbacks.remove(callback);
                        if (ctx != null) ctx.error(exception);
                    }catch (NumberFormatException e){
                        CallbackContext ctx = callbacks.remove(callback);
                        if (ctx != null) ctx.error(exceptionObj.toString());
                    }
                } else if ("stream-start".equals(command)) {
                    // The service reports the ready stream URL and player type here; launching
                    // waits until ads have finished.
                    streamPlayerType = intent.getExtras().getString("playerType");
                    streamUrl = intent.getExtras().getString("url");

                    // A second "stream-start" cancels the earlier pending poll so only one polling
                    // task is alive at a time.
                    synchronized (scheduler) {
                        if (future != null) {
                            future.cancel(true);
                        }
                    }
                    // Polls once a second: it launches the player as soon as `adsFinished` is
                    // true, or else reschedules itself.
                    future = scheduler.schedule(new Runnable() {
                        // Captured once, when the task object is created. Because the task
                        // reschedules `this`, every later run measures from the same start.
                        private final Date startTime = Calendar.getInstance().getTime();
                        @Override
                        public void run() {
                            synchronized (scheduler) {
                                Date now = Calendar.getInstance().getTime();
                                // Stops polling silently once more than 60 seconds have passed.
                                // For example, if ads finish at 5.3 s, the run near 6 s starts the
                                // stream; if they never finish, no player opens.
                                if (now.getTime() - startTime.getTime() > 60000) {
                                    return;
                                }
                                if (adsFinished.get()) {
                                    startStream();
                                } else {
                                    future = scheduler.schedule(this, 1, TimeUnit.SECONDS);
                                }
                            }
                        }
                    }, 1, TimeUnit.SECONDS);
                } else{
                    log.error("unknown service command {}", command);
                }
            } catch(Exception e) {
                log.error("command: {}, callback: {}", command, callback, e);
            }
        }
    };

    /**
     * Only logs receipt of a "gs.browser.select" broadcast; it does not touch callbacks or stored
     * state.
     */
    private volatile BroadcastReceiver browserReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            log.info("intent received");
        }
    };

    /**
     * Receives the notification-start bundle from the main activity. Storing it and then calling
     * `notify` under the same lock wakes a `getDataFromNotification` task that is already waiting.
     */
    private volatile BroadcastReceiver receiverFromMain = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String command = bundle.getString("command");
                    if ("appStartFromNotification".equals(command)) {
                        synchronized (syncDataFromNotyfication) {
                            dataFromNotyfication = bundle;
                            // `notify` wakes at most one waiting thread; any later caller finds
                            // the bundle already set and does not wait.
                            syncDataFromNotyfication.notify();
                        }
                    } else {
                        log.info("receiverFromMain receive strange command " + command);
                    }
                }
            } catch (Exception e) {
                log.error("receiverFromMain error", e);
            }
        }
    };

    /**
     * Tracks whether the three local receivers are registered, so that `onResume` and `onPause`
     * register and unregister them only once per cycle.
     */
    private final AtomicBoolean broadcasterRegistered = new AtomicBoolean();

    /**
     * Builds a video VIEW intent for the stream URL with the "return_result" and "decode_mode"
     * extras. It opens either the default handler or a chooser, and the result comes back under
     * ACTIVITY_CODE_STREAM_TORRENT. With no URL pending, it does nothing.
     */
    private void startStream() {
        if (streamUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(streamUrl));
            intent.setDataAndType(Uri.parse(streamUrl), "video/*");
            intent.putExtra("return_result", true);
            intent.putExtra("decode_mode", 4);

            // Only the exact player type "player_default" skips the chooser; "android_player",
            // null or any other value shows it.
            if (PLAYER_DEFAULT.equals(streamPlayerType)) {
                cordova.startActivityForResult(this, intent, ACTIVITY_CODE_STREAM_TORRENT);
            } else {
                Intent chooserIntent = Intent.createChooser(intent, "Выберите плеер");
                cordova.startActivityForResult(this, chooserIntent, ACTIVITY_CODE_STREAM_TORRENT);
            }
            streamUrl = null;
        }
    }

    /**
     * One-time setup: loads the utm source and logs an app-start event, prepares the notification
     * builder, and registers the main and streamer receivers. It also asks for the launching
     * intent and opens the database helper.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        initUtmSource();
        FlurryAgent.logEvent("Android:App:Started", Collections.singletonMap("utm_source", UTM_SOURCE));
        Context appContext = cordova.getActivity().getApplicationContext();
        log.info("context: " + appContext);
        Resources resources = appContext.getResources();
        log.info("resources: " + resources);
        String packageName = appContext.getPackageName();
        log.info("packageNameL " + packageName);
        // Looks up the drawable named "icon" in this app's package. If none exists the id is 0,
        // which is then passed to `setSmallIcon` as is.
        int iconId = resources.getIdentifier("icon", "drawable", packageName);
        log.info("iconCode " + iconId);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        notificationBuilder = new NotificationCompat.Builder(cordova.getActivity().getApplicationContext());
        notificationBuilder.setSmallIcon(iconId);
        notificationBuilder.setContentTitle("GetSee");
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setAutoCancel(false);
        // Notification grouping and summary flags are set only on Android N (API 24) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setGroup("GetSeeNotificationWork");
            notificationBuilder.setGroupSummary(true);
        }

        notificationId.set(FIRST_NOTIFICATION_ID);
        // Cleared before the receivers are registered, so a bundle that arrives after registration
        // is the only one `getDataFromNotification` can return.
        dataFromNotyfication = null;
        // Marked registered before the calls below, so the first `onResume` after init does not
        // register the same receivers a second time.
        broadcasterRegistered.set(true);
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(receiverFromMain, new IntentFilter(MAIN_GETSEE_ACTIVITY));
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(receiver, new IntentFilter(TV_GETSEE_MOBILE_SERVICES_TORRENT_STREAMER_SERVICE));

        if (dataFromNotyfication == null) { // если приложение запускается не по нотификации
            // Broadcasts the "getIntent" command on this plugin's own action; if the launch came
            // from a notification, the answer arrives through `receiverFromMain`.
            Intent broadcastIntent = new Intent(TV_GETSEE_MOBILE_SERVICES_MEDIA_PLUGIN_FILTER);
            broadcastIntent.putExtra("command", "getIntent");
            LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(broadcastIntent);
        }

        dbHelper = new DBDownloadInfoHelper(cordova.getActivity().getApplicationContext());
        // Stored into the inherited field that `playVideoLogic` uses for the connection type and
        // `saveLogs` uses for the network report.
        this.connectivityManager = (ConnectivityManager)cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Re-registers the receivers that `onPause` removed, including `browserReceiver`, and only
     * when the flag shows they are currently unregistered.
     */
    @Override
    public void onResume(boolean multitasking){
        if(!broadcasterRegistered.get()) {
            log.info("register  BroadcastReceiver");
            broadcasterRegistered.set(true);
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(cordova.getActivity());
            bm.registerReceiver(receiverFromMain, new IntentFilter(MAIN_GETSEE_ACTIVITY));
            bm.registerReceiver(receiver, new IntentFilter(TV_GETSEE_MOBILE_SERVICES_TORRENT_STREAMER_SERVICE));
            bm.registerReceiver(browserReceiver, new IntentFilter(GS_BROWSER_SELECT) );
        }

        super.onResume(multitasking);
    }

    /**
     * Unregisters all three receivers while the activity is paused, so no service broadcast is
     * handled until `onResume` runs again.
     */
    @Override
    public void onPause(boolean multitasking){
        super.onPause(multitasking);
        if(broadcasterRegistered.get()) {
            broadcasterRegistered.set(false);
            log.info("unregister  BroadcastReceiver");

            final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(cordova.getActivity());
            if(receiverFromMain !=null)
                bm.unregisterReceiver(receiverFromMain);
            if(receiver !=null)
                bm.unregisterReceiver(receiver);
            if(browserReceiver !=null)
                bm.unregisterReceiver(browserReceiver);
        }
    }

    /**
     * Reads the stored postback JSON from the default media directory and copies its
     * "GET_utm_source" value into UTM_SOURCE. A missing file, bad JSON or a JSON null leaves the
     * previous value in place; errors are logged together with the raw text.
     */
    private void initUtmSource() {
        String json = null;
        try{
            File postbackFile = new File(Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath() + "/postback_json");

            if(postbackFile.exists()) {
                json = FileUtils.readFileToString(postbackFile, Charset.defaultCharset());
                JSONObject rootMap = new JSONObject(json);
                // `isNull` covers both an absent key and an explicit JSON null, so either case
                // leaves UTM_SOURCE unchanged.
                if(!rootMap.isNull("GET_utm_source")) {
                    UTM_SOURCE = rootMap.getString("GET_utm_source");
                }
            }
        } catch (Exception e){
            log.error("exception on init utm source from json {}", json, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches a JS action by name. Every call, known or not, first gets a new id and its
     * CallbackContext is stored. The handler then answers it at once, later from another thread,
     * or through an activity/service round trip. Cordova treats a false return as an invalid
     * action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        log.info("handle incoming request. {} {}", action, args);
        // The id is allocated before dispatch so handlers can embed it in intents; for example,
        // the third request in a session is stored and forwarded as 3.
        long callbackId = callbackIdGenerator.incrementAndGet();
        callbacks.put(callbackId, callbackContext);
        boolean result = true;
        if ("logEvent".equals(action)) {
            result = logEvent(args, callbackId);
        }
        else if ("saveLogs".equals(action)) {
            result = saveLogs(args, callbackId);
        } else if ("gaLogEvent".equals(action)) {
            result = gaLogEvent(args, callbackId);
        } else if ("gaBusinessEvent".equals(action)) {
            result = gaBusinessEvent(args, callbackId);
        } else if ("vkLogEvent".equals(action)) {
            Intent intent = new Intent(this.cordova.getActivity(), VkontakteActivity.class);
            // Only arguments 2 and 3 of the JS call are read here; the auth result arrives under
            // AUTH_VK in `onActivityResult`.
            intent.putExtra("vkAppId", args.getString(2));
            intent.putExtra("vkAuthUrl", args.getString(3));
            intent.putExtra("callback", callbackId);

            this.cordova.startActivityForResult(this, intent,
                    AUTH_VK);
        } else if ("vkLogoutEvent".equals(action)) {
            // Logging out of the web auth works by clearing every WebView cookie; no result is
            // sent to JS for this action.
            CookieManager.getInstance().removeAllCookie();
        } else if ("playAudio".equals(action)) {
            result = playAudio(args, callbackId);
        } else if ("playVideo".equals(action)) {
            result = playVideoLogic(args, callbackId);
        } else if ("cancelPlay".equals(action)) {
            result = cancelPlay();
        } else if ("playYoutube".equals(action)) {
            result = playYoutube(args, callbackId);
        } else if ("openUrl".equals(action)) {
            result = openUrl(args, callbackId);
        } else if ("selectDir".equals(action)) {
            result = selectDir(args, callbackId);
        } else if ("defaultMediaFolder".equals(action)) {
            result = defaultDir(args, callbackId);
        } else if ("getPostbackData".equals(action)) {
            result = getPostbackData(args,callbackId);
        } else if ("showBanner".equals(action)) {
            result = showBanner(args, callbackId);
        } else if ("startNotificationService".equals(action)) {
            result = startNotificationService(args, callbackId);
        } else if ("stopNotificationService".equals(action)) {
            result = stopNotificationService(args, callbackId);
        } else if ("sendConstants".equals(action)) {
            result = sendConstants(args, callbackId);
        } else if ("getDataFromNotification".equals(action)) {
            result = getDataFromNotification(callbackId);
        } else if ("minimizeApp".equals(action)) {
            result = minimizeApp();
        } else if("postback_json".equals(action)) {
            result = storePostback(args);
        } else if("setItem".equals(action)) {
            result = setItem(args, callbackId);
        } else if("getItem".equals(action)) {
            result = getItem(args, callbackId);
        } else if("getItems".equals(action)) {
            result = getItems(callbackId);
        } else if("removeItem".equals(action)) {
            result = removeItem(args, callbackId);
        } else if("adsFinished".equals(action)) {
            result = adsFinished();
        } else if("isCurrentDeviceTv".equals(action)) {
            result = isCurrentDeviceTv(callbackId);
        } else {
            // An unknown action is answered with an error immediately and reported to Cordova as
            // unsupported by the false return.
            log.warn("MediaPlugin. {} is not a supported method.", action);
            callbackContext.error("MediaPlugin." + action + " is not a supported method.");
            result = false;
        }
        return result;
    }

    /**
     * Answers true when the UI mode manager reports television mode, otherwise false. The method
     * returns false only when the callback was already gone, which lets Cordova flag the call.
     */
    private boolean isCurrentDeviceTv(long callbackId) {
        boolean result = false;
        UiModeManager uiModeManager = (UiModeManager) cordova.getActivity().getSystemService(Context.UI_MODE_SERVICE);
        CallbackContext ctx = callbacks.remove(callbackId);
        if (ctx != null) {
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            } else {
                ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
            }
            result = true;
        }
        return result;
    }

    /**
     * Unblocks the stream polling task started by a "stream-start" broadcast; the next one-second
     * tick then launches the player.
     */
    private boolean adsFinished() {
        adsFinished.set(true);
        return true;
    }

    /**
     * Reports the stored push token together with the device uuid at most once per install. It
     * uses double-checked locking on `tokenSended`, backed by the "flurry-token-sended" database
     * property so the state survives restarts.
     */
    private void checkTokenSended(String uuid) {
        if ((uuid == null) || (tokenSended.get()))  {
            return ;
        }
        synchronized (tokenSended) {
            if (tokenSended.get()) {
                return ;
            }
            String sended = dbHelper.getProperty("flurry-token-sended");
            tokenSended.set("true".equals(sended));
            if (tokenSended.get()) {
                return ;
            }
            String token = dbHelper.getProperty("flurry-token");
            // The sent flag is stored before the event is logged and even when no token exists. A
            // uuid arriving before any token is therefore never retried later.
            tokenSended.set(true);
            dbHelper.setProperty("flurry-token-sended", "true");
            if (token != null) {
                Map<String, String> params = new HashMap<>();
                params.put("flurry-token", token);
                params.put("uuid", uuid);
                FlurryAgent.logEvent("push::flurry::token", params);
            }
        }
    }

    /**
     * Stores args[0] → args[1] in the database. Setting the key "uuid" first triggers the one-time
     * token report with that uuid value, and this happens whether or not the callback is still
     * registered.
     */
    private boolean setItem(JSONArray args, long callbackContext) throws JSONException {
        if ("uuid".equals(args.getString(0))) {
            checkTokenSended(args.getString(1));
        }
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            dbHelper.setProperty(args.getString(0), args.getString(1));
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * Returns the stored string for args[0]; a missing key returns whatever `getProperty` yields,
     * passed straight to JS.
     */
    private boolean getItem(JSONArray args, long callbackContext) throws JSONException {
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            String res = dbHelper.getProperty(args.getString(0));
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
        }
        return true;
    }

    /**
     * Returns all stored properties as one JSON object; a null map from the helper becomes an
     * empty object `{}`, never null.
     */
    private boolean getItems(long callbackContext) {
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            Map<String, String> result = dbHelper.getProperties();
            JSONObject resultJson = null;
            if (result == null) {
                resultJson = new JSONObject();
            } else {
                resultJson = new JSONObject(result);
            }
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultJson));
        }
        return true;
    }

    /**
     * Deletes the property named by args[0] and answers OK.
     */
    private boolean removeItem(JSONArray args, long callbackContext) throws JSONException {
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            String key = args.getString(0);
            dbHelper.removeProperty(key);
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * Writes args[0] to "postback_json" in the default media dir, encoding it with the platform
     * default charset, the same one `initUtmSource` reads with. It then reloads UTM_SOURCE, so the
     * new utm source applies to later events right away. A write failure is only logged.
     */
    private boolean storePostback(JSONArray args) {
        try {
            byte[] data = args.getString(0).getBytes();
            try (FileOutputStream outputStream = new FileOutputStream(Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath() + "/postback_json")) {
                outputStream.write(data);
            }
        } catch (Exception e) {
            log.error("exception on persist postback data", e);
        }
        initUtmSource();
        return true;
    }

    /**
     * Sends the task to the background; the boolean from `moveTaskToBack` becomes the action's
     * return value.
     */
    private boolean minimizeApp() {
        return this.cordova.getActivity().moveTaskToBack(true);
    }

    /**
     * Expects args[0] to be an array whose first element is the device pixel ratio, which is
     * stored as an app constant. Malformed input answers ERROR with the exception message.
     */
    private boolean sendConstants(JSONArray args, long callbackContext) {
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            try {
                GetseeApp.addConstant("devicePixelRatio", args.getJSONArray(0).getString(0));
            } catch (Exception e) {
                log.debug("Failed to set constants ",e);
                ctx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                return true;
            }
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * Runs on Cordova's thread pool because it may block for up to 10 seconds waiting for the
     * notification bundle. If no bundle arrives in that time, or the wait is interrupted, nothing
     * is sent to JS.
     */
    private boolean getDataFromNotification(final long callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                synchronized (syncDataFromNotyfication) {
                    if (dataFromNotyfication == null) {
                        try {
                            // The wait releases the lock, so `receiverFromMain` can store the
                            // bundle and call `notify`, which ends the wait early.
                            syncDataFromNotyfication.wait(TimeUnit.SECONDS.toMillis(10));
                        } catch (InterruptedException e) {
                            log.error("getDataFromNotification sync error", e);
                            return;
                        }
                        if (dataFromNotyfication == null) {
                            return;
                        }
                    }
                    // The bundle is not cleared after use, so a later call returns the same
                    // command and data immediately. The "data" key is added only when the bundle
                    // had it.
                    String command = dataFromNotyfication.getString("commandFromNotification");
                    String data = dataFromNotyfication.getString("data");
                    JSONObject returnData = new JSONObject();
                    try {
                        returnData.put("command", command);
                        if(data != null) {
                            returnData.put("data",data);
                        }
                    } catch (JSONException e) {
                        log.error("error in MediaPlugin.getDataFromNotification command", e);
                        return;
                    }

                    callbacks.get(callbackContext).success(returnData);
                    callbacks.remove(callbackContext);
                }
            }
        });
        return true;
    }

    private boolean stopNotificationService(JSONArray args, long callbackContext) {
        // Stops the notification worker without sending any result to the callback.
        NotificationWorker.stop(cordova.getActivity().getApplicationContext());
        return true;
    }

    /**
     * Answers with the absolute path of the default media directory from `Utils`.
     */
    private boolean defaultDir(JSONArray args, long callbackContext) {
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath()));
        }
        return true;
    }

    /**
     * Routes each returned activity result by request code back to the JS callback whose id was
     * placed in the launch intent's "callback" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log.info("onActivityResult: requestCode {} resultCode {}", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ACTIVITY_CODE_PLAY_MEDIA:
                // The player activity returns the callback id and, on RESULT_OK, a position. A
                // position of 0 or less answers with a plain success; a positive position answers
                // with that number.
                long callback = intent.getExtras().getLong("callback");
                if (resultCode == Activity.RESULT_OK) {
                    int position = intent.getExtras().getInt("position");
                    if (position > 0) {
                        CallbackContext ctx = callbacks.remove(callback);
                        if (ctx != null) ctx.success(position);
                    } else {
                        CallbackContext ctx = callbacks.remove(callback);
                        if (ctx != null) ctx.success();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled player is reported as an error, using the activity's "message"
                    // extra when present or "Error" otherwise.
                    String message = "Error";
                    if (intent != null && intent.hasExtra("message")) {
                        message = intent.getStringExtra("message");
                    }
                    CallbackContext ctx = callbacks.remove(callback);
                    if (ctx != null)
                        ctx.error(message);
                }
                break;
            case ACTIVITY_CODE_SELECT_DIR:
                try {
                    // A null intent or missing extras, such as a chooser closed without returning
                    // data, leaves the select-dir callback unanswered.
                    if (intent != null && intent.getExtras()!=null) {
                        long dirCallback = intent.getExtras().getLong("callback");
                        if (resultCode == Activity.RESULT_OK) {
                            String selectedDir = intent.getExtras().getString("selected_dir");
                            log.warn("Selected dir: " + selectedDir);
                            Toast.makeText(cordova.getActivity(), selectedDir, Toast.LENGTH_SHORT).show();
                            CallbackContext ctx = callbacks.remove(dirCallback);
                            if (ctx != null) ctx.success(selectedDir);
                        } else {
                            // Any non-OK result answers with an error whose message is null.
                            CallbackContext ctx = callbacks.remove(dirCallback);
                            if (ctx != null) ctx.error((String)null);
                        }
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
                break;
            // The stream player's result is only logged, as "key : value;" entries joined by
            // newlines. Two extras a=1 and b=null log as "a : 1;\nb : null;".
            case ACTIVITY_CODE_STREAM_TORRENT:
                if (intent != null && intent.getExtras()!=null) {
                    Set<String> keys = intent.getExtras().keySet();
                    StringBuilder out = new StringBuilder();
                    int i = 0;
                    for (String key : keys) {
                        out.append(key).append(" : ");
                        Object value = intent.getExtras().get(key);
                        if (value != null) {
                            out.append(value);
                        } else {
                            out.append("null");
                        }
                        out.append(";");
                        // The newline is skipped after the last entry, so the log text ends with
                        // ";".
                        if (i < keys.size() - 1) {
                            out.append("\n");
                        }
                        i++;
                    }
                    log.info("data returned by mx player: \n{}", out.toString());
                } else {
                    log.info("player intent or extras is null");
                }
                break;
            // The result is vkAuthUrl + "?code=" + code, e.g. "X" and "123" give "X?code=123". It
            // is sent with get, so the callback stays registered.
            case AUTH_VK:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        long vkCallback = intent.getLongExtra("callback", -1);
                        StringBuilder sb = new StringBuilder(intent.getStringExtra("vkAuthUrl"));
                        sb.append("?code=");
                        sb.append(intent.getStringExtra("code"));
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, sb.toString());
                        CallbackContext ctx = callbacks.get(vkCallback);
                        if (ctx != null)
                            ctx.sendPluginResult(pluginResult);
                    } catch (Exception ex) {
                        log.error("Cannot auth on vk. {}", ex);

                    }
                }
                break;
            case REQUEST_CODE_MY_PICK:
                // Always launches the chosen browser (shouldRun is true) and saves it for later
                // `openUrl` calls.
                handleBrowserIntent(intent, true);
                break;
            case YOUTUBE_VIDEO:
                // Only a result code of -2 from the player activity triggers the fallback, which
                // opens the "vid" extra as a watch URL on youtube.com through any app that handles
                // it.
                if (resultCode == -2) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String vid = intent.getStringExtra("vid");
                            Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + vid));
                            cordova.getActivity().startActivity(youtube);
                        }
                    });

                }
                break;
            default:
                log.warn("onActivityResult: unknown request code {} and result code {}", requestCode, resultCode);
        }
    }

    /**
     * The picker returns the chosen URL intent with its component set. The component is saved as
     * BROWSER_NAME so `openUrl` can reuse it. The picked intent is then started off the UI thread,
     * and the id in its "callback" extra is answered; -1 means no callback was attached.
     */
    private void handleBrowserIntent(Intent intent, final boolean shouldRun) {
        if (intent != null) {
            final String appName = intent.getComponent().flattenToShortString();
            final long callbackContext = intent.getExtras().getLong("callback", -1);
            dbHelper.setProperty(BROWSER_NAME, appName);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    if (shouldRun) {
                        cordova.getActivity().startActivity(intent);
                    }
                    if (callbackContext > -1) {
                        CallbackContext ctx = callbacks.remove(callbackContext);
                        if (ctx != null) ctx.success();
                    }
                }
            });
        }
    }

    /**
     * Requires an event id string at index 0 and a JSON object at index 1. With both present it
     * logs the event but never answers the callback. Otherwise it answers an error and returns
     * false.
     */
    private boolean logEvent(JSONArray args, long callbackContext) {
        boolean result = true;
        // Input params from JS
        int arglen = args != null ? args.length() : 0;
        String eventId = arglen > 0 ? args.optString(0, null) : null;
        JSONObject evtParams = arglen > 1 ? args.optJSONObject(1) : null;
        if (eventId != null && evtParams != null) {
            logEvent(eventId, null, evtParams);
        } else {
            log.error("logEvent mandatory arguments not specified. Aborted.");
            CallbackContext ctx = callbacks.remove(callbackContext);
            if (ctx != null) ctx.error("StreamingMedia.logEvent has incorrect arguments");
            result = false;
        }
        return result;
    }

    /*
        Show\Hide banner
    */
    private boolean showBanner(JSONArray args, long callbackContext) {
        // Missing fields default to the literal text "null". obj_id "mobster" or "gs" chooses that
        // banner's show command; otherwise type "BANNER" chooses "closeBanner"; any other mix
        // broadcasts an empty command.
        try {
            JSONObject bannerData = args.optJSONObject(0);
            String type = (bannerData != null && bannerData.has("type")) ? bannerData.getString("type") : "null";
            String command = "";
            String obj_id = (bannerData != null && bannerData.has("obj_id")) ? bannerData.getString("obj_id") : "null";

            if (obj_id.equals("mobster")) command = BannerTypeEnum.Mobster.showCommandName;
            else if (obj_id.equals("gs")) command = BannerTypeEnum.Getsee.showCommandName;
            else if(type.equals("BANNER")) command = "closeBanner";

            Intent broadcastIntent = new Intent(TV_GETSEE_MOBILE_SERVICES_MEDIA_PLUGIN_FILTER);
            broadcastIntent.putExtra("command", command);
            if (bannerData != null) {
                Iterator<String> it = bannerData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Every field is copied as a string extra, and the text "null" becomes a real
                    // null. For example {"type":"BANNER","obj_id":"null"} sends command
                    // "closeBanner" with extras type="BANNER" and obj_id=null.
                    broadcastIntent.putExtra(key, bannerData.getString(key).equals("null") ? null : bannerData.getString(key));
                }
            }
            LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(broadcastIntent);

        } catch (Exception e) {
            log.error("Failed to show banner because of exception " + e.getMessage());
            CallbackContext ctx = callbacks.remove(callbackContext);
            if (ctx != null) {
                ctx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to show banner because of exception " + e.getMessage()));
            }
            return false;
        }
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        return true;
    }

    /*
       Save complete logs
       */
    private boolean saveLogs(JSONArray args, long callbackContext) {
        // Collects network state, the media-dir file tree and the external cache tree into
        // logs/tmp, then zips that folder into logs. The zip path goes to JS, or an error when
        // zipping returns null.
        File mediaDir = Utils.getDefaultMediaDir(cordova.getActivity());
        File logs = new File(mediaDir, "logs");
        File tmpdir = new File(logs, "tmp");
        tmpdir.mkdirs();

        LogReporter.saveNetworkData(connectivityManager, tmpdir);
        LogReporter.saveFileTree(mediaDir, tmpdir);
        LogReporter.saveCacheTree(webView.getContext().getExternalCacheDir(), tmpdir);
        File zippedFile = LogReporter.zipLogFiles(tmpdir, logs);

        // Removes the gathered reports after zipping but keeps files whose names contain "applog";
        // a later call simply overwrites the reports.
        for (File f : tmpdir.listFiles()) {
            if (!f.getName().contains("applog")) {
                FileUtils.deleteQuietly(f);
            }
        }

        if (zippedFile != null) {
            CallbackContext ctx = callbacks.remove(callbackContext);
            if (ctx != null) {
                ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, zippedFile.getAbsolutePath()));
            }
        } else {
            CallbackContext ctx = callbacks.remove(callbackContext);
            if (ctx != null) {
                ctx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Не удалось сохранить лог"));
            }
        }
        return true;
    }
    /*
        Simple event logger
    */
    private boolean gaLogEvent(JSONArray args, long callbackContext) throws JSONException {
        // `optDouble` yields NaN when index 1 is absent or not numeric. ["open"] logs with
        // utm_source only, while ["open", 2] adds eventValue "2.0".
        String eventName = args.getString(0);
        double eventValue = args.optDouble(1);

        Map<String, String> params = new HashMap<>();
        params.put("utm_source", UTM_SOURCE);

        // NaN: no numeric value was passed
        if (Double.isNaN(eventValue)) {
            FlurryAgent.logEvent(eventName, params);
        } else {
            params.put("eventValue", Double.toString(eventValue));
            FlurryAgent.logEvent(eventName, params);
        }
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        return true;
    }
    /*
       Business event logger
    */
    private boolean gaBusinessEvent(JSONArray args, long callbackContext) throws JSONException {
        // `getString` and `getInt` throw JSONException when any of the five arguments is missing,
        // and the exception propagates out of `execute`.
        String id = args.getString(0);
        Integer quantity = args.getInt(1);
        String bannerId = args.getString(2);
        String name = args.getString(3);
        if (name.equals("null")) name = null;
        String eventType = args.getString(4);

        Map<String, String> params = new HashMap<>();
        params.put("bannerId", bannerId);
        params.put("amount", quantity.toString());
        params.put("utm_source", UTM_SOURCE);

        // The analytics event name combines the event type and id; type "Buy" with id "42" gives
        // "Android:Buy:42".
        FlurryAgent.logEvent("Android:" + eventType + ":" + id, params);
        CallbackContext ctx = callbacks.remove(callbackContext);
        if (ctx != null) {
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        return true;
    }
    /*
       Open a URL in the saved browser or let the user pick one
    */
    private boolean openUrl(JSONArray args, final long callbackContext) {
        // Opens args[0] in the remembered browser if its package can still be launched. Otherwise
        // it asks the user to pick one, or as a last resort uses the first activity that handles
        // the URL. A missing URL does nothing and still returns true.
        int arglen = args != null ? args.length() : 0;
        String url = arglen > 0 ? args.optString(0, null) : null;
        if (url != null) {
            PackageManager packageManager = cordova.getActivity().getPackageManager();
            Intent browserIntent = null;
            String browserName = dbHelper.getProperty(BROWSER_NAME);
            if (browserName != null) {
                ComponentName componentName = ComponentName.unflattenFromString(browserName);
                // `getLaunchIntentForPackage` returns null for an uninstalled package, which sends
                // control to the picker path below.
                browserIntent = packageManager.getLaunchIntentForPackage(componentName.getPackageName());
            }
            if (browserIntent != null) {
                // The launch intent only proves the package exists. It is then replaced by a VIEW
                // intent for the URL, aimed at the exact saved component.
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(ComponentName.unflattenFromString(browserName));
                final Intent intent = browserIntent;
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        cordova.getActivity().startActivity(intent);
                        CallbackContext ctx = callbacks.remove(callbackContext);
                        if (ctx != null) {
                            ctx.success();
                        }
                    }
                });
            } else {
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The callback id rides on the inner URL intent so it comes back inside the picked
                // intent that `handleBrowserIntent` receives.
                urlIntent.putExtra("callback", callbackContext);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK_ACTIVITY);
                intent.putExtra(Intent.EXTRA_TITLE, "Launch using");
                intent.putExtra(Intent.EXTRA_INTENT, urlIntent);

                // The picker is used only if something on the device can handle
                // ACTION_PICK_ACTIVITY.
                if (intent.resolveActivity(packageManager) != null) {
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            cordova.startActivityForResult(MediaPlugin.this, intent, REQUEST_CODE_MY_PICK);
                        }
                    });
                } else {
                    // The fallback takes the first match without saving it, so the picker will be
                    // tried again on the next call.
                    List<ResolveInfo> list = packageManager.queryIntentActivities(urlIntent, 0);
                    if (list.size() > 0) {
                        ActivityInfo app = list.get(0).activityInfo;
                        ComponentName componentName = new ComponentName(app.applicationInfo.packageName, app.name);
                        urlIntent.setComponent(componentName);
                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                cordova.getActivity().startActivity(urlIntent);
                                CallbackContext ctx = callbacks.remove(callbackContext);
                                if (ctx != null) {
                                    ctx.success();
                                }
                            }
                        });
                    } else {
                        log.error("cannot create browser chooser for current device");
                    }
                }
            }
        }
        return true;
    }

    /*
        Choose dir
     */
    private boolean selectDir(JSONArray args, final long callbackContext) {
        // Input params from JS
        String dir = null;
        if (args != null) {
            dir = args.optString(0, null);
        }

        // Falls back to the default media dir when args[0] is absent, empty or not an existing
        // directory. For example "/nope" opens the chooser at the default path.
        String startDir = dir != null && !dir.isEmpty() && new File(dir).isDirectory() ?
                dir : Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath();

        // The activity is started on the UI thread, and the chosen path returns through
        // ACTIVITY_CODE_SELECT_DIR with the same callback id.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), StorageChooserActivity.class);
                intent.putExtra("callback", callbackContext);
                intent.putExtra("initial_directory", startDir);

                cordova.startActivityForResult(MediaPlugin.this, intent, ACTIVITY_CODE_SELECT_DIR);
            }
        });
        return true;
    }

    /*
        Youtube trailer starter
    */
    private boolean playYoutube(JSONArray args, long callbackContext) {
        // Needs a non-empty video id at index 0. It logs a "play-youtube" event with the id as its
        // url and opens the built-in player, whose result returns under YOUTUBE_VIDEO. Success is
        // never answered here.
        boolean result = true;
        // Input params from JS
        int arglen = args != null ? args.length() : 0;
        String vId = arglen > 0 ? args.optString(0, null) : null;
        JSONObject youtubeNode = arglen > 1 ? args.optJSONObject(1) : null;
        JSONObject evtParams = arglen > 2 ? args.optJSONObject(2) : null;

        if (vId != null && !vId.isEmpty()) {
            logEvent("play-youtube", vId, evtParams);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent oldYouTubeIntent = new Intent(null,
                            Uri.parse("ytv://" + vId), cordova.getActivity(),
                            OpenYouTubePlayerActivity.class);
                    cordova.startActivityForResult(MediaPlugin.this, oldYouTubeIntent, YOUTUBE_VIDEO);

                }
            });

        } else {
            log.error("An youtube video URL not specified. Activity can't be started.");
            CallbackContext ctx = callbacks.remove(callbackContext);
            if (ctx != null) ctx.error("StreamingMedia.playYoutube has incorrect arguments");
            result = false;
        }
        return result;
    }

    /*
        Postback getter. Returns install_id for the device
    */
    private boolean getPostbackData(JSONArray args, long callbackContext) {
        // Reads the first line of the "/install.info" classpath resource, expected as
        // "install_id=<number>". For example "install_id=1234" answers 1234. If the resource is
        // absent, nothing is sent and true is returned.
        boolean result = false;
        InputStream inputStream = getClass().getResourceAsStream("/install.info");
        if (inputStream != null) {
            Integer installId = -1;
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first "install_id=" prefix is stripped. A missing line, extra text or a
                // non-number throws and answers the read-failure error.
                installId = Integer.parseInt(br.readLine().replaceFirst("install_id=", ""));
                br.close();
                log.info("Found install id for postback: {}",installId);
            } catch (Exception e) {
                CallbackContext ctx = callbacks.remove(callbackContext);
                if (ctx != null) ctx.error("Failed to read install_id from install.info! " + e.getMessage());
                return result;
            }
            // A parsed value of exactly -1 is treated as no id and answered as "Install_id is
            // null".
            if (installId != -1) {
                CallbackContext ctx = callbacks.remove(callbackContext);
                if (ctx != null) ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, installId));
            } else {
                CallbackContext ctx = callbacks.remove(callbackContext);
                if (ctx != null) ctx.error("Install_id is null");
                return result;
            }
        }
        return true;
    }

    /*
        Audio streamer
    */
    private boolean playAudio(JSONArray args, long callbackContext) {
        // Logs a file or stream play event by URL scheme and opens AudioStreamActivity. The
        // activity's result is answered through ACTIVITY_CODE_PLAY_MEDIA. An empty or missing URL
        // answers an error and returns false.
        boolean result = false;
        // Input params from JS
        int arglen = args != null ? args.length() : 0;
        String url = arglen > 0 ? args.optString(0, null) : null;
        JSONObject httpNode = arglen > 1 ? args.optJSONObject(1) : null;
        JSONObject evtParams = arglen > 2 ? args.optJSONObject(2) : null;

        if (url != null && !url.isEmpty()) {
            String scheme = resolveScheme(url);
            String evtName = scheme == null || "file".equals(scheme) ? "play-audio-file" : "play-audio-stream";
            logEvent(evtName, url, evtParams);
            result = play(AudioStreamActivity.class, url, callbackContext);
        } else {
            log.error("An audio URL not specified. Activity can't be started.");
            CallbackContext ctx = callbacks.remove(callbackContext);
            if (ctx != null) ctx.error("StreamingMedia.playAudio has incorrect arguments");
        }

        return result;
    }

    /**
     * Logs which phase was cancelled, if a share is active, then sends "stream-stop" to the
     * streaming service. No result is sent to JS.
     */
    private boolean cancelPlay(){
        if (currentShareId != null) {
            Map<String, String> params = new HashMap<>();
            params.put("shareId", currentShareId.toString());
            params.put("utm_source", UTM_SOURCE);
            // Still true means no torrent has been found yet, so the cancel is counted as a
            // source-search cancel rather than a buffering cancel.
            if (searchSources.get()) {
                FlurryAgent.logEvent("Android:Stream:CancelSearchSources", params);
            } else     {
                FlurryAgent.logEvent("Android:Stream:CancelBufferization", params);
            }
        }

        final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentStreamerService.class);
        serviceIntent.putExtra("command", "stream-stop");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {cordova.getActivity().startService(serviceIntent);}});
        return true;
    }

    /*
        Movie Player starter (internal)
    */
    private boolean play(final Class activityClass, final String url,final long callbackContext) {
        // Launches the given player activity on the UI thread with "mediaUrl" and the callback id.
        // Its result comes back under ACTIVITY_CODE_PLAY_MEDIA, where position and error handling
        // happen.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent mediaPlayerIntent = new Intent(
                        cordova.getActivity().getApplicationContext(),
                        activityClass);
                Bundle extras = new Bundle();
                extras.putString("mediaUrl", url);
                extras.putLong("callback", callbackContext);
                mediaPlayerIntent.putExtras(extras);
                cordova.startActivityForResult(MediaPlugin.this, mediaPlayerIntent, ACTIVITY_CODE_PLAY_MEDIA);
            }
        });
        return true;
    }

    /*
        Event logger
    */
    private void logEvent(String evtLabel, String mediaUrl, JSONObject evtParams) {
        // assemble and log event
        HashMap<String, String> evtParamsMap = new HashMap<String, String>();
        // Keys from `evtParams` are written after utm_source and url, so a JS-supplied key with
        // either name overrides them.
        evtParamsMap.put("utm_source", UTM_SOURCE);
        if (mediaUrl != null) {
            evtParamsMap.put("url", mediaUrl);
        }
        if (evtParams != null) {
            Iterator<String> keys = evtParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Non-string values are stored as their `optString` text; a number 5 becomes "5".
                evtParamsMap.put(key, evtParams.optString(key));
            }
        }
        FlurryAgent.logEvent(evtLabel, evtParamsMap);
    }

    /*
    Resolve media URL scheme
 */
    private static String resolveScheme(String url) {
        String scheme = null;
        if (url != null) {
            int colon = url.indexOf("://");
            if (colon > 0) {
                scheme = url.substring(0, colon).toLowerCase();
            }
        }
        return scheme;
    }

    /**
     * Parses the uuid from args[0][0] and the subscriptions from args[1] on a worker thread. A
     * parse failure leaves either value null, yet the worker still starts and the callback is
     * still answered with success.
     */
    private synchronized boolean startNotificationService(JSONArray args, final long callbackContext) throws JSONException {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Input params from JS
                String uuid = null;
                String subscriptions = null;
                try {
                    uuid = args.getJSONArray(0).getString(0);
                    subscriptions = args.getString(1);
                } catch (JSONException e) {
                    log.error("JSON parse error", e);
                }
                startGetSeeSubscriptionNotifications(uuid, subscriptions);
                CallbackContext ctx = callbacks.remove(callbackContext);
                if (ctx != null) ctx.success();
            }
        });
        return true;
    }

    private void startGetSeeSubscriptionNotifications(String uuid, String subscriptions) {
        NotificationWorker.start(uuid, subscriptions);
    }

    /**
     * Decides how to play a share. Bulk downloads open a folder or file in another app; a missing
     * or unfinished download streams from the torrent. A finished download plays locally, unless
     * the wanted file was excluded from it, in which case that file streams through the service.
     * Arguments: [0] JSON with baseUrl and optional mediaFolder, [2] JSON with infohash, episode,
     * fileIndex and attrs, [3] player type, [5] streamer type.
     */
    private synchronized boolean playVideoLogic(JSONArray args, long callback) throws JSONException {
        // Reset for each request: the player waits for a fresh "adsFinished", and cancels count as
        // source search until the torrent is found.
        adsFinished.set(false);
        searchSources.set(true);

        JSONObject mediaFolderObject = new JSONObject(args.getString(0));
        baseUrl = mediaFolderObject.getString("baseUrl");

        JSONObject jsonObject = new JSONObject(args.getString(2));
        // Defaults to "android_player", which is not PLAYER_DEFAULT, so playback uses a chooser
        // unless JS asks otherwise.
        String playerType = args.optString(3, "android_player");
        String streamerType = args.optString(5, null);
        boolean externalStreamer = "external_streamer".equals(streamerType);
        String infohash = jsonObject.getString("infohash");

        // The magnet URL is used only in error logs here; the torrent itself is located by
        // infohash.
        String url = "magnet:?xt=urn:btih:" + infohash;
        Integer episode = jsonObject.isNull("episode") ? null : jsonObject.getInt("episode");
        Long shareId = jsonObject.getJSONObject("attrs").getLong("id");
        String rusName = jsonObject.getJSONObject("attrs").getString("rusName");
        currentShareId = shareId;
        Integer fileIndex = jsonObject.isNull("fileIndex") ? null : jsonObject.getInt("fileIndex");

        Map<String, String> params = new HashMap<String, String>();
        params.put("shareId", "" + shareId);
        params.put("utm_source", UTM_SOURCE);
        FlurryAgent.logEvent("Android:Stream:Started", params);

        // get mediaFolder
        if (mediaFolderObject.isNull("mediaFolder")) {
            workDir = Utils.getDefaultMediaDir(cordova.getActivity());
        } else {
            workDir = new File(mediaFolderObject.getString("mediaFolder"));
        }

        log.info("Start play video logic. player_type = {}, external_streamer = {}, infohash = {}, episode = {}, shareId = {}, workDir = {}",
                playerType,
                externalStreamer,
                infohash,
                episode,
                shareId,
                workDir.getAbsolutePath());

        // 0 is kept when there is no active network; otherwise it is the platform network type,
        // passed to the service as "connection_type".
        int connectionType = 0;
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null) {
            connectionType = netInfo.getType();
        }

        // check torrent exists
        DownloadInfo downloadInfo = dbHelper.findByInfohas(infohash);
        // For stored entries with a content type above 2, playback is handed off to another app
        // and this method returns without starting the service.
        if ((downloadInfo != null) && (downloadInfo.getContentType() > 2)) {
            TorrentInfo torrentInfo = new TorrentInfo(getTorrentFile(infohash));
            String folderName = torrentInfo.files().name();
            // A torrent whose top-level name is a directory on disk is offered as a folder via
            // ACTION_GET_CONTENT. Otherwise its single file, or the file at fileIndex, is opened
            // with a VIEW chooser.
            if (new File(downloadInfo.getLocation(), folderName).isDirectory()) {
                Intent chooserIntent = null;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri myUri = Uri.parse(new File(downloadInfo.getLocation(), folderName).getAbsolutePath());

                intent.setDataAndType(myUri, "*/*");

                chooserIntent = Intent.createChooser(intent, "Открыть расположение");
                cordova.getActivity().startActivity(chooserIntent);
            } else {
                File file = new File(downloadInfo.getLocation(), torrentInfo.files().filePath(fileIndex == null ? 0 : fileIndex));
                String mimeType = Utils.getMimeType(file.getName());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(Uri.fromFile(file), mimeType);

                Intent chooserIntent = Intent.createChooser(intent, "Выберите приложение");
                cordova.getActivity().startActivity(chooserIntent);
            }

            return true;
        } else if (downloadInfo == null) {
            playTorrent(callback, infohash, url, episode, fileIndex, externalStreamer, playerType, connectionType, shareId, rusName);
            return true;
        } else if (DownloadState.SUCCESSFUL != downloadInfo.getDownloadState()) {
            playTorrent(callback, infohash, url, episode, fileIndex, externalStreamer, playerType, connectionType, shareId, rusName);
            return true;
        } else {
            // если не указан fileIndex и указан episode - найти индекс по эпизоду
            if ((episode == null) && (fileIndex == null)) {
                //сколько скачано - не важно
                playLocal(callback, downloadInfo, 0, shareId, playerType);
                return true;
            } else {
                if ((fileIndex == null) && (episode != null)) {
                    // When only an episode is given, the index comes from matching file names in
                    // the stored torrent.
                    fileIndex = getEpisodeFileIndex(infohash, episode);
                }

                // No matching entry in the downloaded file list, or a null index, ends the loop
                // and falls through to torrent streaming.
                for (DownloadInfoFile downloadInfoFile : downloadInfo.getFiles()) {
                    if (downloadInfoFile.getIndex().equals(fileIndex)) {
                        // An IGNORE priority means the file was excluded from the finished
                        // download. So it streams through the service with the stored .torrent
                        // file, skipping the search.
                        if (Priority.IGNORE.name().equals(downloadInfoFile.getPriority())) {
                            File torrentFile = getTorrentFile(infohash);
                            TorrentInfo torrentInfo;
                            try {
                                torrentInfo = new TorrentInfo(torrentFile);
                            } catch (Exception e) {
                                // The unreadable .torrent file is logged with its length and
                                // checksum and then deleted; false is returned to Cordova.
                                long length = torrentFile == null ? 0 : torrentFile.length();
                                String sha1sum = Utils.getFileChecksum(torrentFile);
                                log.error("error while getting TorrentInfo, infohash:{}, fileLength: {}, fileChecksum: {}", infohash, length, sha1sum, e);
                                torrentFile.delete();
                                return false;
                            }

                            if(!checkSpaceAvailable(torrentInfo, fileIndex, callback)){
                                return true;
                            }

                            try{
                                // A kept-alive OK(0) tells JS buffering has begun; later progress
                                // arrives through `receiver` on the same callback id.
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, 0);
                                pluginResult.setKeepCallback(true);
                                CallbackContext ctx = callbacks.get(callback);
                                if (ctx != null) ctx.sendPluginResult(pluginResult);


                                final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentStreamerService.class);
                                // The service gets "work_dir_stream" as the "stream" subfolder of
                                // `workDir`, plus `workDir` itself.
                                serviceIntent.putExtra("work_dir_stream", new File(workDir, "stream"));
                                serviceIntent.putExtra("work_dir", workDir);
                                serviceIntent.putExtra("share", shareId);
                                serviceIntent.putExtra("file_url", torrentFile.toURI().toString());
                                serviceIntent.putExtra("file_index", fileIndex);
                                serviceIntent.putExtra("connection_type", connectionType);
                                serviceIntent.putExtra("STREAM_SERVICE_PLAYER_TYPE", playerType);
                                serviceIntent.putExtra("antology_name", rusName);
                                serviceIntent.putExtra("callback", callback);

                                cordova.getThreadPool().execute(new Runnable() {
                                    public void run() {cordova.getActivity().startService(serviceIntent);}});
                            } catch (Exception e) {
                                log.error("Exception on play content {}", url, e);
                                CallbackContext ctx = callbacks.remove(callback);
                                if (ctx != null) ctx.error("Exception on play content " + e.getMessage());
                            }

                            return true;
                        } else {
                            playLocal(callback, downloadInfo, fileIndex, shareId, playerType);
                            return true;
                        }
                    }
                }

                // Reached when the requested index is not in the download's file list.
                playTorrent(callback, infohash, url, episode, fileIndex, externalStreamer, playerType, connectionType, shareId, rusName);
                return true;
            }
        }
    }

    /**
     * Lists every file name in the stored .torrent file and lets NameAnalyzer choose the index for
     * the episode; a negative result means no match.
     */
    private Integer getEpisodeFileIndex(String infohash, Integer episode) {
        TorrentInfo torrentInfo = new TorrentInfo(getTorrentFile(infohash));
        List<String> allNames = new ArrayList<>();
        for (int i = 0; i < torrentInfo.numFiles(); i++) {
            String name = torrentInfo.files().fileName(i);
            allNames.add(name);
        }
        return NameAnalyzer.findEpisodeIndex(episode, allNames);
    }

    /**
     * Plays a finished download straight from disk. Its file is resolved by index under the
     * download location. It then answers OK with a fixed message and removes the callback, so any
     * later player errors go nowhere.
     */
    private void playLocal(long callback, DownloadInfo downloadInfo, Integer fileIndex, Long shareId, String playerType) {
        searchSources.set(false);

        Map<String, String> params = new HashMap<String, String>();
        params.put("shareId", shareId.toString());
        params.put("utm_source", UTM_SOURCE);
        FlurryAgent.logEvent("Android:Stream:PlayLocal", params);

        String fileName = downloadInfo.getFileByIndex(fileIndex).getFileName();
        File downloadedFile = new File(downloadInfo.getLocation(), fileName);
        String filePath = Uri.fromFile(downloadedFile).toString();

        log.info("File already downloaded. Start playing with fileName = {}, filePath = {}, playrType = {}, fileIndex = {}, shareId = {}",fileName, filePath, playerType,  fileIndex, shareId);
        if (PLAYER_DEFAULT.equals(playerType)) {
            playVideoWithDefault(filePath, callback);
        } else {
            playVideoWith(filePath, callback);
        }
        CallbackContext ctx = callbacks.remove(callback);
        if (ctx != null) ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Файл уже загружен"));
    }

    /**
     * Prepares the torrent session and proxy settings, then searches for the .torrent file by
     * infohash. On success it either hands the torrent to an external app or starts
     * TorrentStreamerService for the chosen file. On failure the callback gets an error.
     */
    private void playTorrent(final long callback, final String infohash, final String url, final Integer episode, final Integer fileIndex, final boolean externalStreamer, final String playerType, final int connectionType, final Long shareId, final String rusName) {
        try {
            // Starts the session with the default settings only if it is not running; later calls
            // reuse it.
            if (!sessionManager.isRunning()) {
                sessionManager.start(new SessionParams(defaultSettings()));
            }
            SettingsPack settings = sessionManager.settings();
            // A proxy left from an earlier play is cleared first; the options below set it again.
            settings.setInteger(settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.none.swigValue());
            settings.setBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue(), false);
            settings.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), false);
            sessionManager.applySettings(settings);
            String profileOpts = dbHelper.getProperty("profile-opts");
            if (profileOpts != null) {
                JSONObject obj = new JSONObject(profileOpts);
                if (!obj.isNull("trackerProxy") && obj.getBoolean("trackerProxy")) {
                    settings.setString(settings_pack.string_types.proxy_hostname.swigValue(),"127.0.0.1");
                    settings.setInteger(settings_pack.int_types.proxy_port.swigValue(),9050);
                    settings.setInteger(settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.socks5.swigValue());
                    settings.setBoolean(settings_pack.bool_types.proxy_hostnames.swigValue(), true);
                    settings.setBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue(), true);
                    sessionManager.applySettings(settings);
                }
                if (!obj.isNull("peersProxy") && obj.getBoolean("peersProxy")) {
                    settings.setString(settings_pack.string_types.proxy_hostname.swigValue(), "127.0.0.1");
                    settings.setInteger(settings_pack.int_types.proxy_port.swigValue(), 9050);
                    settings.setInteger(settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.socks5.swigValue());
                    settings.setBoolean(settings_pack.bool_types.proxy_hostnames.swigValue(), true);
                    settings.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), true);
                    sessionManager.applySettings(settings);
                }
            }
        } catch (Exception e) {
            // Session or proxy errors are only logged and the torrent search still runs.
            log.warn("Failed to start session manager: {}", e);
        }


        log.info("stream: attempt to search torrent {} for play share {} with id {}", infohash, rusName, shareId);

        searchTorrentAsync(infohash, new TorrentSearchCallback() {
            public void onSuccess(final File torrentFile) {
                searchSources.set(false);
                log.info("stream: torrent {} found", torrentFile.getAbsolutePath());
                // External mode opens the .torrent file with the "application/x-bittorrent" type
                // in a chooser. It then answers and removes the callback, since no progress will
                // follow.
                if (externalStreamer) {
                    log.info("Using external streamer");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(torrentFile.getAbsolutePath()));
                    intent.setDataAndType(Uri.fromFile(torrentFile), "application/x-bittorrent");
                    Intent chooserIntent = Intent.createChooser(intent, "Выберите стример");
                    cordova.getActivity().startActivity(chooserIntent);
                    CallbackContext ctx = callbacks.remove(callback);
                    if (ctx != null) ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Передано стороннему приложению"));

                } else {
                    // A kept-alive OK(0) signals that the torrent is found and buffering is
                    // starting.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, 0);
                    pluginResult.setKeepCallback(true);
                    CallbackContext ctx2 = callbacks.get(callback);
                    if (ctx2 != null) ctx2.sendPluginResult(pluginResult);

                    Integer resultFileIndex = null;

                    TorrentInfo torrentInfo;
                    try {
                        torrentInfo = new TorrentInfo(torrentFile);
                    } catch (Exception e) {
                        long length = torrentFile == null ? 0 : torrentFile.length();
                        String sha1sum = Utils.getFileChecksum(torrentFile);
                        log.error("error while getting TorrentInfo, infohash:{}, fileLength: {}, fileChecksum: {}", infohash, length, sha1sum, e);
                        // deleted, so that a retry fetches it again
                        torrentFile.delete();
                        onError(e);
                        return;
                    }

                    // если указан fileIndex и если в случае сериала fileIndex не соотвыетствует эпизоду, то пытаемся найти индекс по эпизоду
                    // если указаны оба (файл и эпизод, только у старых шар), то игнорируем эпизод
                    List<String> allNames = new ArrayList<>();
                    for (int i = 0; i < torrentInfo.numFiles(); i++) {
                        String name = torrentInfo.files().fileName(i);
                        allNames.add(name);
                    }
                    // With neither index nor episode, resultFileIndex stays null, which means the
                    // whole torrent: the space check uses total size and the service receives a
                    // null "file_index".
                    if ((fileIndex == null) && (episode != null)) {
                        resultFileIndex = NameAnalyzer.findEpisodeIndex(episode, allNames);
                    } else if (fileIndex != null) {
                        // A supplied index is first matched to an episode file; a negative result
                        // falls back to the episode number.
                        resultFileIndex = NameAnalyzer.getEpisodeIndexByVideoFileIndex(fileIndex, allNames);
                        if (resultFileIndex < 0) {
                            resultFileIndex = NameAnalyzer.findEpisodeIndex(episode, allNames);
                        }
                    }
                    // A negative index means no file matched. JS receives OK with a list of {text,
                    // value} objects, such as {"text":"e01.mkv","value":0}, so the user can pick a
                    // file.
                    if (resultFileIndex != null && resultFileIndex < 0) {
                        //не нашли серию - покажем диалог
                        JSONArray names = new JSONArray();
                        for (int i = 0; i < allNames.size(); i++) {
                            try {
                                names.put(new JSONObject().put("text",allNames.get(i)).put("value",i));
                            } catch (JSONException e) {
                                log.error("exception on send files",e);
                            }
                        }

                        CallbackContext ctx = callbacks.remove(callback);
                        if (ctx != null) ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, names));
                        return;
                    }
                    // When space is short, `checkSpaceAvailable` has already answered and removed
                    // the callback, so nothing more is done here.
                    if(checkSpaceAvailable(torrentInfo, resultFileIndex, callback)) {
                        try{
                            final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentStreamerService.class);
                            serviceIntent.putExtra("work_dir_stream", new File(workDir, "stream"));
                            serviceIntent.putExtra("work_dir", workDir);
                            serviceIntent.putExtra("share", shareId);
                            serviceIntent.putExtra("file_url", torrentFile.toURI().toString());
                            serviceIntent.putExtra("file_index", resultFileIndex);
                            serviceIntent.putExtra("connection_type", connectionType);
                            serviceIntent.putExtra("STREAM_SERVICE_PLAYER_TYPE", playerType);
                            serviceIntent.putExtra("info_hash", infohash);
                            serviceIntent.putExtra("antology_name", rusName);
                            serviceIntent.putExtra("callback", callback);

                            cordova.getThreadPool().execute(new Runnable() {
                                public void run() {cordova.getActivity().startService(serviceIntent);}});
                        } catch (Exception e) {
                            log.error("stream: exception on play content {}", url, e);
                            CallbackContext ctx = callbacks.remove(callback);
                            if (ctx != null) ctx.error("Exception on play content " + e.getMessage());
                        }
                    }
                }
            }

            // Analytics use `currentShareId`, which a newer request may have replaced. The error
            // text appends the infohash directly.
            public void onError(Throwable e) {
                log.info("stream: torrent {} not found", infohash);
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("shareId", "" + currentShareId);
                eventParams.put("utm_source", UTM_SOURCE);
                FlurryAgent.logEvent("Android:Stream:SourcesNotFound", eventParams);
                log.warn("stream: exception on start torrent downloading: {}", infohash, e);

                CallbackContext ctx = callbacks.remove(callback);
                if (ctx != null) ctx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,  "Не удалось найти торрент файл" + infohash));
            }
        });
    }

    /*
        Native players starter
     */
    private boolean playVideoWith(String url,final long callbackContext) {
        // Opens the URL as video through a chooser after granting URI read permissions. A failure
        // answers the callback with an error and returns false.
        boolean result = true;
        try {
            Context appContext = cordova.getActivity().getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setDataAndType(Uri.parse(url), "video/*");
            Utils.grantUriPermissionsToIntent(appContext, intent, Uri.parse(url));

            Intent chooserIntent = Intent.createChooser(intent, "Выберите плеер");
            cordova.getActivity().startActivity(chooserIntent);
        } catch (Exception e) {
            log.error("Exception on play content {}", url, e);
            CallbackContext ctx = callbacks.remove(callbackContext);
            if (ctx != null) ctx.error("Exception on play content " + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Opens the URL directly with the default video handler. Unlike `playVideoWith`, no chooser is
     * shown.
     */
    private boolean playVideoWithDefault(String url, final long callbackContext) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Context appContext = cordova.getActivity().getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setDataAndType(Uri.parse(url), "video/*");
            Utils.grantUriPermissionsToIntent(appContext, intent, Uri.parse(url));

            cordova.getActivity().startActivity(intent);
            result = true;
        } catch (Exception e) {
            log.error("Exception on play content {}", url, e);
            CallbackContext ctx = callbacks.remove(callbackContext);
            if (ctx != null) ctx.error("Exception on play content " + e.getMessage());
        }
        return result;
    }

    /**
     * Compares the needed bytes (the chosen file, or the whole torrent when the index is null)
     * with free space in `workDir`. When short, it answers INVALID_ACTION with [title, message]
     * and returns false.
     */
    private boolean checkSpaceAvailable(TorrentInfo torrentInfo, Integer resultFileIndex, long callback) {
        long totalBytes;
        if (resultFileIndex != null) {
            totalBytes = torrentInfo.files().fileSize(resultFileIndex);
        } else {
            totalBytes = torrentInfo.totalSize();
        }
        // Free space of 0 from a failed StatFs makes any non-empty file fail the check.
        long freeSpaceBytes = diskSpaceAvailable(workDir.getAbsolutePath());
        String devName = "Внутренняя память";


        ArrayList<String> storageList = Utils.getStorageList(cordova.getActivity().getApplicationContext());
        // The device label follows `workDir`'s position in the storage list. Position 0 or not
        // found gives the internal label, 1 gives the external label, and 3 gives the external
        // label followed by 3.
        int index = storageList.indexOf(workDir.getAbsolutePath());
        if (index == 1) {
            devName = "Внешняя память";
        } else if( index > 1) {
            devName = "Внешняя память " + index;
        }

        String messageFormat = "Для воспроизведения файла необходимо %s, доступно на диске \"%s\" %s";
        // For example, a 2 GB file with 1.5 GB free fails; a size equal to the free space passes.
        if (totalBytes > freeSpaceBytes) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("Недостаточно места");
            jsonArray.put(String.format(Locale.US,messageFormat, Utils.bytesToReadable(totalBytes),
                    devName, Utils.bytesToReadable(freeSpaceBytes)));
            CallbackContext ctx = callbacks.remove(callback);
            if (ctx != null) ctx.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, jsonArray));
            return false;
        }
        return true;
    }

    /**
     * Returns the bytes available to the app at `location`, or 0 if StatFs fails, for example on a
     * missing path.
     */
    private long diskSpaceAvailable(String location) {
        try {
            final StatFs stat = new StatFs(location);
            long result;
            // Before API 18 the byte count is block size times available blocks, with both cast to
            // long first. 4096 × 1,000,000 = 4,096,000,000 does not fit in an int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                result = stat.getAvailableBytes();
            else
                result = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            return result;
        } catch (Exception e) {
            log.error("Failed to get available disk space: {}", e);
            return 0;
        }
    }
}
