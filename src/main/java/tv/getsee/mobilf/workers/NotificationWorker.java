/*
 * Polls the catalog server on one background thread for notification items and shows each new one
 * as an Android notification. start builds a worker for a uuid and subscription string and
 * schedules it. Each run downloads a JSON array and then, under the same class lock that start and
 * stop hold, checks that it is still the current worker, posts the items whose id is not yet in
 * the stored set and writes the grown set back. stop cancels the schedule and removes shown
 * notifications by rebuilding their ids from that stored set.
 */
package tv.getsee.mobilf.workers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.BuildConstants;
import tv.getsee.mobilf.GetseeApp;
import tv.getsee.mobilf.MainGetseeActivity;

/**
 * Periodic check for news on the subscribed anthologies. Each run asks the catalog's
 * /m/notifications with the uuid and subscriptions given to start, and posts one notification per
 * item not posted before; its tap opens MainGetseeActivity with the item's anthology. The ids of
 * posted items are kept in shared preferences, so an item is posted once per install.
 */
public class NotificationWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(NotificationWorker.class);
    private static final String NOTIFICATIONS_PATH = "/m/notifications";
    private static final String PREFERENCES = "NotificationWorker";
    /**
     * Key of a string set in these preferences holding item ids as strings; both run and stop read
     * it.
     */
    private static final String POSTED_IDS = "postedIds";
    /**
     * A notification's id is this plus the item id, apart from the ids MediaPlugin and
     * DownloadService use.
     */
    private static final int FIRST_NOTIFICATION_ID = 30000;
    /**
     * Gap between the end of one check and the start of the next, because start schedules with a
     * fixed delay rather than a fixed rate.
     */
    private static final long PERIOD_MINUTES = 15;

    /**
     * One thread serves every worker across starts, so two checks never run at the same time.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the running schedule: null before the first start and after stop, and touched only
     * under the class lock.
     */
    private static ScheduledFuture<?> future;
    /**
     * The worker of the current schedule; a run of a stopped or replaced worker posts nothing.
     */
    private static NotificationWorker current;

    private final Context context;
    private final String uuid;
    private final String subscriptions;

    /**
     * Private, so instances come only from start, which also records the one it schedules as
     * current.
     */
    private NotificationWorker(Context context, String uuid, String subscriptions) {
        this.context = context;
        this.uuid = uuid;
        this.subscriptions = subscriptions;
    }

    /**
     * Replaces any earlier schedule. The first check runs at once, then every 15 minutes.
     */
    public static synchronized void start(String uuid, String subscriptions) {
        log.info("start notifications for uuid {} subscriptions {}", uuid, subscriptions);
        if (future != null) {
            // cancel(false) lets a check that is already running finish; that check then finds
            // current replaced and posts nothing.
            future.cancel(false);
        }
        current = new NotificationWorker(GetseeApp.getAppContext(), uuid, subscriptions);
        // An initial delay of 0 runs the first check as soon as the thread is free.
        future = scheduler.scheduleWithFixedDelay(current, 0, PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Cancels the schedule and the notifications it posted.
     */
    public static synchronized void stop(Context context) {
        log.info("stop notifications");
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        // Clearing current makes a check that is already past its download return without posting.
        current = null;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Each stored id is parsed back to an int to rebuild its notification id, so item 12 gives
        // 30012; an id that is not a number throws NumberFormatException out of stop.
        for (String id : postedIds(context)) {
            notificationManager.cancel(FIRST_NOTIFICATION_ID + Integer.parseInt(id));
        }
    }

    /**
     * Failures are only logged, so the schedule goes on.
     */
    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // Both query values are URL-encoded as UTF-8, so spaces or commas in the subscription
            // list survive the request.
            URL url = new URL(BuildConstants.CatalogServletHost + NOTIFICATIONS_PATH
                    + "?uuid=" + URLEncoder.encode(uuid, "UTF-8")
                    + "&subscriptions=" + URLEncoder.encode(subscriptions, "UTF-8"));
            log.debug("check notifications {}", url);
            connection = (HttpURLConnection) url.openConnection();
            // 30 s becomes 30000 ms for connecting and for each read; a timeout throws and ends
            // only this run.
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(30));
            connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(30));
            JSONArray items;
            // The whole body is read as one UTF-8 string and must be a JSON array; an HTTP error
            // status or any other JSON throws into the catch below.
            try (InputStream in = connection.getInputStream()) {
                items = new JSONArray(IOUtils.toString(in, "UTF-8"));
            }
            // Same lock as start and stop, so neither can slip in between the current check and
            // the saving of ids.
            synchronized (NotificationWorker.class) {
                if (current != this) {
                    return;
                }
                Set<String> posted = postedIds(context);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String id = item.getString("id");
                    // add returns false both for ids stored earlier and for repeats within this
                    // same array, so each id is posted once.
                    if (posted.add(id)) {
                        post(item);
                    }
                }
                // The whole set is written back on every run; apply saves it in the background.
                preferences(context).edit().putStringSet(POSTED_IDS, posted).apply();
            }
        } catch (Exception e) {
            // Network, JSON and notification errors all end here, because a
            // ScheduledExecutorService drops a schedule whose task throws.
            log.warn("exception on check notifications", e);
        } finally {
            if (connection != null) {
                // Also reached through the early return taken when this worker is no longer
                // current.
                connection.disconnect();
            }
        }
    }

    private void post(JSONObject item) throws Exception {
        // The same number also serves as the PendingIntent request code below and travels in the
        // intent as notificationId.
        int notificationId = FIRST_NOTIFICATION_ID + item.getInt("id");
        log.info("post notification {} for anthology {}", notificationId, item.getString("anthologyId"));

        Intent intent = new Intent(context, MainGetseeActivity.class);
        intent.putExtra("command", "openAnthology");
        intent.putExtra("data", item.getString("data"));
        intent.putExtra("type", "subscriptions");
        intent.putExtra("anthologyId", item.getString("anthologyId"));
        intent.putExtra("notificationId", notificationId);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainGetseeActivity instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A distinct request code per item keeps these PendingIntents apart, since intents that
        // differ only in extras would match; UPDATE_CURRENT refreshes the extras if an id is
        // reused.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The small icon is looked up by resource name at run time; getIdentifier gives 0 when no
        // drawable of that name exists.
        int iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(item.getString("title"))
                .setContentText(item.getString("text"))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        // Posting again under the same id replaces the shown notification instead of adding
        // another.
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    private static Set<String> postedIds(Context context) {
        // Copied because the set that getStringSet returns must not be changed in place.
        return new HashSet<>(preferences(context).getStringSet(POSTED_IDS, new HashSet<String>()));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
