/*
 * Posts TV recommendation notifications for finished downloads, refreshed by a repeating alarm.
 * scheduleRecommendationUpdate sets an inexact repeating alarm whose PendingIntent targets this
 * receiver. Each broadcast stops at once on a device that is not in TV mode; otherwise it reads
 * all records from the database and skips those not in the SUCCESSFUL state. For each remaining
 * record it posts one ongoing notification titled from the rusName attribute. Notification ids
 * come from record ids, so every pass replaces a record's notification instead of adding another.
 */
package tv.getsee.mobilf.tv.recommendations;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.DBDownloadInfoHelper;
import tv.getsee.mobilf.MainGetseeActivity;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobilf.download.jlibtorrent.DownloadState;

/**
 * TV recommendations. An alarm set by scheduleRecommendationUpdate brings the broadcast; on a TV
 * each finished download is then recommended by a notification that opens MainGetseeActivity.
 */
public class RecommendationReceiver extends BroadcastReceiver {
    private static final Logger log = LoggerFactory.getLogger(RecommendationReceiver.class);
    /**
     * Milliseconds from scheduling to the first alarm.
     */
    private static final long INITIAL_DELAY = 5000;
    /**
     * A recommendation's id is this plus the download's id, apart from the other notification ids.
     */
    private static final int FIRST_NOTIFICATION_ID = 40000;

    /**
     * The first update comes 5 s later, then about every half hour. A later call replaces the
     * alarm.
     */
    public static void scheduleRecommendationUpdate(Context context) {
        log.info("schedule recommendation update");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and an equal explicit intent give the same PendingIntent on every call,
        // which is what lets a later schedule replace the earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, RecommendationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; an inexact alarm may be
        // batched by the system, so the half hour is approximate.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INITIAL_DELAY, AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            log.debug("not a TV, no recommendations");
            return;
        }
        // The icon is looked up by name at run time; getIdentifier returns 0 when no drawable is
        // named icon.
        int iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        for (DownloadInfo info : new DBDownloadInfoHelper(context).findAll()) {
            if (info.getDownloadState() != DownloadState.SUCCESSFUL) {
                continue;
            }
            try {
                // attrs must be JSON holding a rusName string; otherwise the exception is caught
                // below and only this record is skipped.
                String title = new JSONObject(info.getAttrs()).getString("rusName");
                // Example: record id 7 gives notification id 40007 on every pass, so the
                // notification posted last time is replaced.
                int notificationId = FIRST_NOTIFICATION_ID + info.getId().intValue();

                Intent activityIntent = new Intent(context, MainGetseeActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The notification id doubles as the request code, so each record gets its own
                // PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                        .setLocalOnly(true)
                        .setOngoing(true)
                        .setContentIntent(contentIntent)
                        .build();
                notificationManager.notify(notificationId, notification);
                log.info("recommendation {} posted: {}", notificationId, title);
            } catch (Exception e) {
                log.warn("exception on recommendation for {}", info.getInfohash(), e);
            }
        }
    }
}
