// Stand-in for the push-marketing SDK's messaging listener.
package com.flurry.android.marketing.messaging;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

/**
 * Gets the push token and notification clicks from messaging.
 */
public interface FlurryMessagingListener {
    void onTokenRefresh(String token);

    void onNotificationClicked(FlurryMessage flurryMessage);
}
