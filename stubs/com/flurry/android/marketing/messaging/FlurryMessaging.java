// Stand-in for the push-marketing SDK's messaging entry point.
package com.flurry.android.marketing.messaging;

import com.flurry.android.marketing.FlurryMarketingOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push messaging. A token given to setToken goes to the listener of the options messaging was
 * started with.
 */
public final class FlurryMessaging {
    private static final Logger log = LoggerFactory.getLogger(FlurryMessaging.class);
    private static volatile FlurryMessagingListener listener;

    private FlurryMessaging() {
    }

    public static void setToken(String token) {
        FlurryMessagingListener current = listener;
        log.info("token set, listener {}", current);
        if (current != null) {
            current.onTokenRefresh(token);
        }
    }

    /**
     * Called by the agent when it starts with the marketing module.
     */
    public static void start(FlurryMarketingOptions options) {
        listener = options.getFlurryMessagingListener();
        log.info("messaging started: {}", options);
    }
}
