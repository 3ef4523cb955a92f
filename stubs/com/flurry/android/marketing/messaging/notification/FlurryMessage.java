// Stand-in for the push-marketing SDK's received message.
package com.flurry.android.marketing.messaging.notification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message with its app data; serializable so that it travels as an Intent extra.
 */
public class FlurryMessage implements Serializable {
    private final HashMap<String, String> appData;

    public FlurryMessage(Map<String, String> appData) {
        this.appData = new HashMap<>(appData);
    }

    public Map<String, String> getAppData() {
        return appData;
    }
}
