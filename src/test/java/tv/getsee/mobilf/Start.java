/*
 * Runs the app under Robolectric and plays the host's role, starting its services and activities
 * as a device would. launch builds MainGetseeActivity and sets up a fake device: file-system free
 * space, a media player, an activity picker and a browser. call sends Cordova plugin calls through
 * the activity's PluginManager, and run adds the UI commands of a call file. pump advances the
 * main looper by real elapsed time and runs host, which starts and stops services, starts
 * activities the app requested and finishes child activities. Started intents, local broadcasts
 * and host events collect in shared lists that print shows incrementally. Call launch first, then
 * call, run, pump or until, and close last.
 */
package tv.getsee.mobilf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start harness: launches the app under Robolectric as the launcher does and does the host's part.
 * `mvn test -Dtest=Start -Dcalls=FILE` runs a call file, one line each: `Service action [json args]`,
 * `wait N`, `click ID`, `back`, `rotate`, `page URL`, `print`. Without a call file it launches and prints what started.
 * Its device has the file system's free space, a media player that plays a source that is there for
 * AUDIO_MILLIS, the system's activity picker and one browser.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Local broadcast actions that launch registers the recorder for; every matching broadcast
     * lands in broadcasts.
     */
    private static final String[] ACTIONS = {"tv.getsee.mobilf.media.MediaPlugin", "tv.getsee.mobilf.MainGetseeActivity",
            "tv.getsee.mobilf.services.TorrentStreamerService", "tv.getsee.mobilf.services.DownloadService"};
    /** How long the device's media player plays a source that is there. */
    public static final int AUDIO_MILLIS = 5000;
    /**
     * Registered by device as handling http and https VIEW intents and as a launcher entry.
     */
    public static final ComponentName BROWSER = new ComponentName("org.browser", "org.browser.Main");

    private Application app;
    private ActivityController<MainGetseeActivity> main;
    /**
     * One controller per service class, so a second start of the same class reuses it; insertion
     * order keeps print and close in creation order.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Stack of app activities started over main; the last entry is the top.
     */
    private final List<Child> children = new ArrayList<>();
    /**
     * Copy-on-write lists let a reader iterate while new entries are appended.
     */
    private final List<Intent> started = new CopyOnWriteArrayList<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Watermarks into events and broadcasts, so each print shows only entries added since the
     * previous one.
     */
    private int printedBroadcasts;
    private int printedEvents;
    /**
     * Gives callbacks ids "Call1", "Call2" and so on within one harness.
     */
    private int nextCallbackId;
    /**
     * Start ids increase across all startCommand deliveries, as the system numbers them.
     */
    private int nextStartId;
    /**
     * The nanoTime up to which the main looper has already been advanced; pump moves it forward in
     * whole milliseconds.
     */
    private long clock;

    /** An activity the app started, with the request that its result answers. */
    private static class Child {
        final ActivityController<? extends Activity> controller;
        final Intent request;
        final int requestCode;

        Child(ActivityController<? extends Activity> controller, Intent request, int requestCode) {
            this.controller = controller;
            this.request = request;
            this.requestCode = requestCode;
        }
    }

    /** The results of one plug-in call, in arrival order. */
    public class Call extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        private final String service;
        private final String action;
        private volatile boolean done;

        Call(String service, String action, CordovaWebView webView) {
            // The callback id is built from the outer harness's counter, so each Call gets a
            // unique id.
            super("Call" + (++nextCallbackId), webView);
            this.service = service;
            this.action = action;
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            if (done) {
                return;
            }
            // For example, two progress results with keepCallback true are stored, and a third
            // with false stores and closes the call.
            done = !result.getKeepCallback();
            results.add(result);
            System.out.println("< " + service + " " + action + " " + PluginResult.Status.values()[result.getStatus()]
                    + " " + result.getMessage() + " keepCallback=" + result.getKeepCallback());
        }

        public PluginResult await(long millis) {
            // Returns the last result once the call has ended, or null if it has not ended within
            // millis.
            until(millis, () -> done);
            return done ? results.get(results.size() - 1) : null;
        }

        public PluginResult next(long millis) {
            // Returns the first result that arrives after this call, or null on timeout; results
            // that came earlier are skipped.
            int size = results.size();
            return until(millis, () -> results.size() > size) ? results.get(size) : null;
        }
    }

    @Test
    public void start() throws Exception {
        Start h = launch();
        // The call file comes from the system property "calls"; without it the test only launches
        // and prints.
        String calls = System.getProperty("calls", "");
        if (!calls.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                // Blank lines and lines starting with # are skipped.
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    h.run(line.trim());
                }
            }
        }
        // The final one-second pump lets late work settle before the closing print.
        h.pump(1000);
        h.run("print");
        h.close();
    }

    public static Start launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static Start launch(Intent intent) {
        Start h = new Start();
        h.app = RuntimeEnvironment.getApplication();
        h.device();
        h.events.add("application " + h.app.getClass().getName());
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                h.broadcasts.add(received);
            }
        };
        for (String action : ACTIONS) {
            LocalBroadcastManager.getInstance(h.app).registerReceiver(recorder, new IntentFilter(action));
        }
        // The component is always forced to MainGetseeActivity, so an intent taken from a
        // notification relaunches this app whatever it named.
        intent.setComponent(new ComponentName(h.app, MainGetseeActivity.class));
        h.main = Robolectric.buildActivity(MainGetseeActivity.class, intent).setup();
        h.events.add("activity " + MainGetseeActivity.class.getName());
        // The clock starts after setup, so the first pump idles only the time elapsed since then.
        h.clock = System.nanoTime();
        h.pump(0);
        return h;
    }

    /** The parts every device has: free space, a media player, the activity picker and a browser. */
    private void device() {
        File data = app.getFilesDir();
        // StatFs for "/" gets the real data directory's total, free and usable bytes, divided into
        // blocks and cast to int.
        ShadowStatFs.registerStats("/", (int) (data.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (data.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (data.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // Every source plays for AUDIO_MILLIS; a source that isThere rejects gets an I/O error
        // scheduled at 1 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(AUDIO_MILLIS, 0);
            if (!isThere(source)) {
                media.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return media;
        });
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName picker = new ComponentName("android", "android.picker");
        IntentFilter view = filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packages.addActivityIfNotPresent(picker);
        // The picker answers ACTION_PICK_ACTIVITY, which startActivity routes to pick.
        packages.addIntentFilterForActivity(picker, filter(Intent.ACTION_PICK_ACTIVITY, Intent.CATEGORY_DEFAULT));
        packages.addActivityIfNotPresent(BROWSER);
        packages.addIntentFilterForActivity(BROWSER, view);
        packages.addIntentFilterForActivity(BROWSER, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
    }

    private static IntentFilter filter(String action, String... categories) {
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) {
            filter.addCategory(category);
        }
        return filter;
    }

    /** A file that exists, or an http(s) URL that answers. */
    private static boolean isThere(DataSource source) {
        String uri;
        try {
            // DataSource keeps its URI in a private field, read here by reflection; a missing
            // field fails the whole check with IllegalStateException.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            uri = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // http and https sources are checked with a HEAD request with 5-second timeouts; a status
        // below 400 counts as present, and an I/O error as absent.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("HEAD");
                return connection.getResponseCode() < 400;
            } catch (IOException e) {
                return false;
            }
        }
        // A file: URI is reduced to its path; anything else is taken as a plain path. isFile
        // rejects directories.
        return new File(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri).isFile();
    }

    public MainGetseeActivity activity() {
        return main.get();
    }

    /** Runs one call as cordova.exec sends it, through the activity's PluginManager. */
    public Call call(String line) {
        // The line splits into at most three parts: service, action and the rest as JSON
        // arguments. For example, "MediaPlugin getItem [\"flurry-token\"]" gives the arguments
        // ["flurry-token"], and a line without arguments uses "[]".
        String[] parts = line.trim().split("\\s+", 3);
        String rawArgs = parts.length > 2 ? parts[2] : "[]";
        CordovaWebView webView = webView();
        Call call = new Call(parts[0], parts[1], webView);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(parts[0]);
        try {
            // Failures become the results Cordova would send: an unknown service, a false return
            // from execute, bad JSON, or an exception, whose message is sent through error.
            if (plugin == null) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            } else if (!plugin.execute(parts[1], new JSONArray(rawArgs), call)) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            call.error(e.getMessage());
        }
        // Runs work the plugin posted to the main looper; a result produced later is collected by
        // await or next.
        pump(0);
        return call;
    }

    public void run(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        Activity top = top();
        if ("wait".equals(parts[0])) {
            // The argument is in seconds and may be fractional; "wait 1.5" pumps for 1500 ms.
            pump((long) (Double.parseDouble(parts[1]) * 1000));
        } else if ("click".equals(parts[0])) {
            // The view id is looked up by resource name in the app's package, on the top activity.
            top.findViewById(top.getResources().getIdentifier(parts[1], "id", app.getPackageName())).performClick();
        } else if ("back".equals(parts[0])) {
            top.onBackPressed();
        } else if ("rotate".equals(parts[0])) {
            (children.isEmpty() ? main : children.get(children.size() - 1).controller).recreate();
        } else if ("page".equals(parts[0])) {
            WebView webView = findWebView(top.getWindow().getDecorView());
            // Only reports a page start to the WebViewClient of the first WebView found
            // depth-first; nothing is loaded.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, parts[1], null);
        } else if ("print".equals(parts[0])) {
            print();
        } else {
            // Any other line is a plugin call; it gets a 500 ms pump and returns early, skipping
            // the pump(0) below.
            call(line);
            pump(500);
            return;
        }
        pump(0);
    }

    /** Does the host's part for that long, letting real time pass on the main looper's clock too. */
    public void pump(long millis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // do-while, so pump(0) still makes one round of looper idling and host work.
        do {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(TimeUnit.NANOSECONDS.toMillis(now - clock), TimeUnit.MILLISECONDS);
            // The clock advances only by the whole milliseconds idled, so a fraction carries over:
            // with 37.6 ms elapsed, 37 ms is idled and 0.6 ms stays for the next round.
            clock += TimeUnit.MILLISECONDS.toNanos(TimeUnit.NANOSECONDS.toMillis(now - clock));
            host();
            // Sleeps 20 ms between rounds only while time remains, so real-time background work
            // can progress.
            if (System.nanoTime() < end) {
                sleep(20);
            }
        } while (System.nanoTime() < end);
    }

    public boolean until(long millis, BooleanSupplier done) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // Polls the condition, pumping 50 ms between checks until it holds or millis pass.
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            pump(50);
        }
        // A final round and recheck, so a condition met during the last pump still returns true.
        pump(0);
        return done.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // Returns null when no service of that class is running.
        return controller == null ? null : (T) controller.get();
    }

    public Activity top() {
        return children.isEmpty() ? main.get() : children.get(children.size() - 1).controller.get();
    }

    public List<Intent> startedActivities() {
        return started;
    }

    public List<Intent> localBroadcasts() {
        return broadcasts;
    }

    /** What the host did, as `print` shows it: services created and destroyed, activities started and finished. */
    public List<String> events() {
        return events;
    }

    public void close() {
        // Children are torn down newest first, then main, then every running service; the final
        // idle runs work those teardowns posted.
        for (int i = children.size() - 1; i >= 0; i--) {
            children.get(i).controller.pause().stop().destroy();
        }
        children.clear();
        main.pause().stop().destroy();
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void host() {
        boolean busy = true;
        // Repeats until a whole round finds nothing to do, since starting a service or an activity
        // can queue more requests.
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startService(intent);
                // Stops are checked after each start, so a service that stops itself in
                // onStartCommand is destroyed before the next intent.
                stopServices();
            }
            stopServices();
            ShadowActivity.IntentForResult request;
            // Only requests made by main are read here.
            while ((request = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
                busy = true;
                startActivity(request.intent, request.requestCode);
            }
            // Walks from the end so removing a finished child does not shift entries not yet
            // visited.
            for (int i = children.size() - 1; i >= 0; i--) {
                Child child = children.get(i);
                if (child.controller.get().isFinishing()) {
                    busy = true;
                    finish(child);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = appClass(intent, Service.class);
        // An intent outside this app's package, or naming no app service, is only logged.
        if (type == null) {
            events.add("service intent " + intent);
            return;
        }
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
            events.add("service created " + type.getName());
        }
        // Each start intent, including a repeat, is delivered through startCommand with flags 0
        // and the next start id.
        controller.withIntent(intent).startCommand(0, ++nextStartId);
    }

    private void stopServices() {
        Intent intent;
        // Services stopped with stopService are destroyed first, then any service that called
        // stopSelf.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Class<? extends Service> type = appClass(intent, Service.class);
            if (type != null && services.containsKey(type)) {
                destroy(type);
            }
        }
        // Iterates over a copy of the key set because destroy removes entries from services.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                destroy(type);
            }
        }
    }

    private void destroy(Class<?> type) {
        services.remove(type).destroy();
        events.add("service destroyed " + type.getName());
    }

    private void startActivity(Intent intent, int requestCode) {
        started.add(intent);
        // A negative request code means a plain start; it is left out of the event text.
        events.add("activity started " + (requestCode >= 0 ? "for result " + requestCode + " " : "") + intent);
        Class<? extends Activity> type = appClass(intent, Activity.class);
        // Intents are routed in order: a picker request for a result goes to pick, an intent for
        // MainGetseeActivity becomes a new intent on main, and any other app activity is pushed as
        // a child while main pauses. Other intents are only recorded.
        if (Intent.ACTION_PICK_ACTIVITY.equals(intent.getAction()) && requestCode >= 0) {
            pick(intent);
        } else if (type == MainGetseeActivity.class) {
            main.newIntent(intent);
        } else if (type != null) {
            main.pause();
            children.add(new Child(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
        }
    }

    /** Answers the activity picker as a user would: with the first app that handles the wrapped intent. */
    private void pick(Intent request) {
        // Resolves the intent wrapped in EXTRA_INTENT; with no matching activity, main gets
        // RESULT_CANCELED and null data.
        Intent wrapped = request.getParcelableExtra(Intent.EXTRA_INTENT);
        List<ResolveInfo> apps = app.getPackageManager().queryIntentActivities(wrapped, 0);
        Intent chosen = null;
        if (!apps.isEmpty()) {
            chosen = new Intent(wrapped).setComponent(new ComponentName(apps.get(0).activityInfo.packageName, apps.get(0).activityInfo.name));
        }
        events.add("activity picker chose " + (chosen == null ? "nothing" : chosen.getComponent().flattenToShortString()));
        shadowOf(main.get()).receiveResult(request, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
    }

    private void finish(Child child) {
        Activity activity = child.controller.get();
        child.controller.pause().stop().destroy();
        children.remove(child);
        events.add("activity finished " + activity.getClass().getName() + " result " + shadowOf(activity).getResultCode());
        // Main receives the child's result and resumes only when the last child finishes, and the
        // result is sent only if that child was started for a result.
        if (children.isEmpty()) {
            if (child.requestCode >= 0) {
                shadowOf(main.get()).receiveResult(child.request, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            main.resume();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> appClass(Intent intent, Class<T> base) {
        ComponentName component = intent.getComponent();
        // Returns null for an intent with no component, one from another package, an unknown
        // class, or a class not derived from base.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            Class<?> type = Class.forName(component.getClassName());
            return base.isAssignableFrom(type) ? (Class<? extends T>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void print() {
        for (String event : events.subList(printedEvents, events.size())) {
            System.out.println("  " + event);
        }
        printedEvents = events.size();
        System.out.println("  running services " + services.keySet());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists every active notification with its title and text extras, followed by the
        // broadcasts added since the previous print.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            System.out.println("  notification " + notification.getId() + " "
                    + notification.getNotification().extras.get(NotificationCompat.EXTRA_TITLE) + ": "
                    + notification.getNotification().extras.get(NotificationCompat.EXTRA_TEXT));
        }
        for (Intent broadcast : broadcasts.subList(printedBroadcasts, broadcasts.size())) {
            System.out.println("  broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        printedBroadcasts = broadcasts.size();
    }

    public CordovaWebView webView() {
        try {
            // CordovaActivity keeps its CordovaWebView in the private field appView, read here by
            // reflection; a missing field raises IllegalStateException.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(main.get());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
