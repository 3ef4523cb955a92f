// Stand-in for the push-marketing SDK's messaging options.
package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;

/**
 * Messaging options: notification defaults and the listener that gets tokens and clicks.
 */
public class FlurryMarketingOptions {
    private final boolean autoIntegration;
    private final String notificationChannelId;
    private final int notificationIconResourceId;
    private final int notificationIconAccentColor;
    private final FlurryMessagingListener flurryMessagingListener;

    private FlurryMarketingOptions(Builder builder) {
        autoIntegration = builder.autoIntegration;
        notificationChannelId = builder.notificationChannelId;
        notificationIconResourceId = builder.notificationIconResourceId;
        notificationIconAccentColor = builder.notificationIconAccentColor;
        flurryMessagingListener = builder.flurryMessagingListener;
    }

    public FlurryMessagingListener getFlurryMessagingListener() {
        return flurryMessagingListener;
    }

    @Override
    public String toString() {
        return "auto integration " + autoIntegration + ", channel " + notificationChannelId + ", icon "
                + notificationIconResourceId + ", accent color " + notificationIconAccentColor;
    }

    public static class Builder {
        private boolean autoIntegration;
        private String notificationChannelId;
        private int notificationIconResourceId;
        private int notificationIconAccentColor;
        private FlurryMessagingListener flurryMessagingListener;

        public Builder setupMessagingWithAutoIntegration() {
            autoIntegration = true;
            return this;
        }

        public Builder withDefaultNotificationChannelId(String notificationChannelId) {
            this.notificationChannelId = notificationChannelId;
            return this;
        }

        public Builder withDefaultNotificationIconResourceId(int notificationIconResourceId) {
            this.notificationIconResourceId = notificationIconResourceId;
            return this;
        }

        public Builder withDefaultNotificationIconAccentColor(int notificationIconAccentColor) {
            this.notificationIconAccentColor = notificationIconAccentColor;
            return this;
        }

        public Builder withFlurryMessagingListener(FlurryMessagingListener flurryMessagingListener) {
            this.flurryMessagingListener = flurryMessagingListener;
            return this;
        }

        public FlurryMarketingOptions build() {
            return new FlurryMarketingOptions(this);
        }
    }
}
