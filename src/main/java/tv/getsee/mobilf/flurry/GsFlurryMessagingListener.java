package tv.getsee.mobilf.flurry;

import android.content.Context;
import android.content.Intent;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.DBDownloadInfoHelper;
import tv.getsee.mobilf.MainGetseeActivity;

/**
 * Flurry messaging listener. A new push token is stored as the "flurry-token" property, which
 * MediaPlugin reports once; a notification click opens MainGetseeActivity with the message as the
 * "flurryMessage" extra.
 */
public class GsFlurryMessagingListener implements FlurryMessagingListener {
    private static final Logger log = LoggerFactory.getLogger(GsFlurryMessagingListener.class);

    private final Context context;
    private final DBDownloadInfoHelper dbHelper;

    public GsFlurryMessagingListener(Context context) {
        this.context = context;
        dbHelper = new DBDownloadInfoHelper(context);
    }

    @Override
    public void onTokenRefresh(String token) {
        log.info("flurry token refreshed");
        dbHelper.setProperty("flurry-token", token);
    }

    /**
     * The running activity is singleTop, so it gets the message through onNewIntent.
     */
    @Override
    public void onNotificationClicked(FlurryMessage flurryMessage) {
        log.info("flurry notification clicked: {}", flurryMessage.getAppData());
        Intent intent = new Intent(context, MainGetseeActivity.class);
        intent.putExtra("flurryMessage", flurryMessage);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
