/*
 * Hosts the Cordova web app and passes notification launches on to the web layer. onCreate closes
 * a second copy of the activity and relaunches the main task. It also requests permissions,
 * schedules recommendation updates and, when opened from a push notification, stores a command
 * intent in intentToMediaPlugin. The local receiver, registered in onResume and unregistered in
 * onPause, re-broadcasts that stored intent whenever MediaPlugin sends "getIntent". onResume also
 * pushes an "onResume" command into Cordova and asks the streaming service to stop when buffering
 * is done. The Flurry session is opened in onCreate and closed in onDestroy.
 */
package tv.getsee.mobilf;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.github.se_bastiaan.torrentstreamserver.adsserver.AdsServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.ads.Banner;
import tv.getsee.mobilf.media.MediaPlugin;
import tv.getsee.mobilf.services.TorrentStreamerService;
import tv.getsee.mobilf.tv.recommendations.RecommendationReceiver;

public class MainGetseeActivity extends CordovaActivity {
    public static final Logger log = LoggerFactory.getLogger(MainGetseeActivity.class);

    /**
     * Only created when this activity is the task root; onResume and onPause register and
     * unregister it.
     */
    private BroadcastReceiver broadcastReciever;

    private RelativeLayout mainLayout;
    private final Object bannerLock = new Object();
    private final Map<String, Banner> banners = new HashMap<>();
    private Handler handler;
    /**
     * The command intent that the receiver hands to MediaPlugin; it is set from notification
     * extras in onCreate or lazily filled with a placeholder.
     */
    private Intent intentToMediaPlugin;

    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("launch activity Main... ");

        // A non-root instance means the app's task already exists; this copy closes itself and
        // re-sends the launch so it reaches the existing task.
        if (!isTaskRoot()) {
            log.info("Task is not root, close it.");
            finish();

            Intent intent = getIntent();
            if (intent != null && intent.getData() != null) {
                // An intent carrying data is re-sent with CLEAR_TOP and SINGLE_TOP, so an existing
                // instance gets it through onNewIntent instead of a new copy being made.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                ComponentName activity = new ComponentName(getApplicationContext(), MainGetseeActivity.class);
                // Without data, a plain launcher-style main intent just brings the app's task
                // forward.
                intent = Intent.makeMainActivity(activity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        } else {
            // Runtime permission checks exist only from API 23; on older versions permissions are
            // granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> perms = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(android.Manifest.permission.INTERNET);
                }
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
                }
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
                }

                if (!perms.isEmpty()) {
                    // Only permissions not yet granted are requested, in one dialog, with request
                    // code 68.
                    ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]),68);
                }
            }

            // The Handler belongs to the main looper, so recommendation scheduling runs on the UI
            // thread 30 seconds after launch.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecommendationReceiver.scheduleRecommendationUpdate(getApplicationContext());
                }
            }, 30000);

            // Создаём широковещательный приёмник
            broadcastReciever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Only the "getIntent" command is acted on; other commands are logged and
                        // ignored.
                        String command = intent.getStringExtra("command");
                        log.info("receive command: {}", command);
                        if ("getIntent".equals(command)) {
                            log.info("getIntent command, intentToMediaPlugin: {}", intentToMediaPlugin);
                            // With no notification launch, a placeholder with
                            // commandFromNotification "none" is stored, so the web side always
                            // gets an answer and later requests reuse the same intent.
                            if (intentToMediaPlugin == null){
                                //insert dummy appStartFromNotification
                                Intent newIntent = new Intent("tv.getsee.mobilf.MainGetseeActivity");
                                newIntent.putExtra("command", "appStartFromNotification");
                                newIntent.putExtra("commandFromNotification", "none");
                                intentToMediaPlugin = newIntent;
                            }
                            // The stored intent is re-sent on every "getIntent" request, so
                            // repeated requests get the same command.
                            LocalBroadcastManager.getInstance(MainGetseeActivity.this)
                                    .sendBroadcast(intentToMediaPlugin);
                        }
                    } catch (Exception e) {
                        log.debug("Failed to handle banner data bacause of exception: {}", e);
                    }
                }
            };

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // Paired with onEndSession in onDestroy.
            FlurryAgent.onStartSession(this);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A background start only moves the task back; notification extras are then not
                // handled, but the web app is still loaded below.
                if (extras.getBoolean("cdvStartInBackground", false)) {
                    moveTaskToBack(true);
                } else {
                    //handle push notification
                    if (extras.getString("command") != null) {
                        trackFlurry(extras);

                        String command = extras.getString("command");
                        Intent intent = new Intent("tv.getsee.mobilf.MainGetseeActivity");
                        intent.putExtra("command", "appStartFromNotification");
                        intent.putExtra("commandFromNotification", command);

                        // The default 0 stands for no id, so only positive ids are cancelled from
                        // the notification tray.
                        int notificationId = extras.getInt("notificationId", 0);
                        log.info("app open from notification, command: {}, notificationId: {}", command, notificationId);
                        if (notificationId > 0) {
                            NotificationManagerCompat notificationManagerCompat =
                                    NotificationManagerCompat.from(getApplicationContext());
                            notificationManagerCompat.cancel(notificationId);
                        }

                        // Only openAnthology passes on a payload; for example command
                        // "openAnthology" with data "42" yields an intent with
                        // commandFromNotification "openAnthology" and data "42".
                        if ("openAnthology".equals(command)) {
                            String data = extras.getString("data");
                            log.info("openAnthology data: {}", data);
                            if (data != null) {
                                intent.putExtra("data", data);
                            }
                        }
                        // Read later by the receiver once MediaPlugin asks with "getIntent".
                        intentToMediaPlugin = intent;
                        //stop service if it is working
                        Intent intentService = new Intent(this, TorrentStreamerService.class);
                        intentService.putExtra("command", "stream-stop");
                        startService(intentService);
                    }
                }
            }
            // Load your application by loading your URL
            loadUrl(launchUrl);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        //Если ориентация экрана изменилась
        log.info("onConfigurationChanged ... " + cfg.orientation);
        //Вызываем Resize splashscreen
        appView.postMessage("splashscreen", "resize");
        super.onConfigurationChanged(cfg);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Tracking reads anthologyId from the extras as they arrive, before the id taken from
            // a Flurry message is added below.
            trackFlurry(extras);

            Object msg = extras.get("flurryMessage");
            if (msg instanceof FlurryMessage) {
                FlurryMessage flurryMsg = (FlurryMessage) msg;
                // The anthology id in the Flurry message's app data is copied into the intent, so
                // the Cordova side reads it from "anthologyId" when super.onNewIntent passes the
                // intent on.
                String anthologyId = (String) flurryMsg.getAppData().get("id");
                if (anthologyId != null) {
                    intent.putExtra("anthologyId", anthologyId);
                }
            } else {
                // For other notifications, a positive notificationId is cancelled as in onCreate.
                int notificationId = extras.getInt("notificationId", 0);
                if (notificationId > 0) {
                    NotificationManagerCompat notificationManagerCompat =
                            NotificationManagerCompat.from(getApplicationContext());
                    notificationManagerCompat.cancel(notificationId);
                }
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        log.info("register receivers");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReciever, new IntentFilter("tv.getsee.mobilf.media.MediaPlugin"));
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                log.info("send onResume command");
                Intent intent = new Intent();
                intent.putExtra("command", "onResume");
                // Calls CordovaActivity's onNewIntent directly, skipping this class's override so
                // the synthetic intent is neither tracked nor checked for notifications.
                MainGetseeActivity.super.onNewIntent(intent);
                // stop streamer if bufferisation is finished
                log.info("onResume, stopping streamer");
                // Runs on the AsyncTask executor; the service decides whether buffering is
                // finished before stopping.
                Intent intentService = new Intent(getApplicationContext(), TorrentStreamerService.class);
                intentService.putExtra("command", "streamStopIfBufferisationFinished");
                startService(intentService);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guarded because the receiver is never created when onCreate closed a non-root instance.
        if (broadcastReciever != null){
            log.info("unregister receiver");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReciever);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ads server is stopped only if an instance exists.
        if (AdsServer.getInstance() != null) {
            log.info("Stopping Ads Server");
            AdsServer.getInstance().stop();
        }
        log.info("FlurryAgent end session");
        FlurryAgent.onEndSession(this);
    }

    /**
     * Picks the Flurry event name from the "type" extra; for example type "subscriptions" with no
     * anthologyId logs Android:Notification:Click:Subscription with anthologyId "unknown", and any
     * type besides subscriptions or newAnthologies logs the Unknown event.
     */
    private void trackFlurry(Bundle extras) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("utm_source", MediaPlugin.UTM_SOURCE);
        eventMap.put("anthologyId", extras.getString("anthologyId", "unknown"));

        String type = extras.getString("type", "unknown");
        if ("subscriptions".equals(type)) {
            FlurryAgent.logEvent("Android:Notification:Click:Subscription", eventMap);
        } else if ("newAnthologies".equals(type)) {
            FlurryAgent.logEvent("Android:Notification:Click:NewAnthology", eventMap);
        } else {
            FlurryAgent.logEvent("Android:Notification:Click:Unknown", eventMap);
        }
    }
}
