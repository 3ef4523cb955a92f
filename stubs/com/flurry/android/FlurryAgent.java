// Stand-in for the analytics SDK's agent: it logs each call and keeps the logged events in memory.
package com.flurry.android;

import android.content.Context;

import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.messaging.FlurryMessaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analytics agent. Every logged event is written to the log and kept, as "name params", in the
 * list that loggedEvents returns.
 */
public final class FlurryAgent {
    private static final Logger log = LoggerFactory.getLogger(FlurryAgent.class);
    private static final List<String> events = new CopyOnWriteArrayList<>();

    private FlurryAgent() {
    }

    public static void setUserId(String userId) {
        log.info("user id {}", userId);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        log.info("event {} {}", eventName, parameters);
        events.add(eventName + " " + parameters);
    }

    public static void onStartSession(Context context) {
        log.info("session started by {}", context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        log.info("session ended by {}", context.getClass().getName());
    }

    /**
     * The events logged in this process, oldest first.
     */
    public static List<String> loggedEvents() {
        return events;
    }

    /**
     * Starts the agent; a marketing module given to it starts its messaging.
     */
    public static class Builder {
        private boolean logEnabled;
        private boolean captureUncaughtExceptions;
        private int logLevel;
        private FlurryMarketingModule module;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            this.captureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder withModule(FlurryMarketingModule module) {
            this.module = module;
            return this;
        }

        public void build(Context context, String apiKey) {
            log.info("agent started for {} with key {} (log {}, level {}, capture exceptions {})",
                    context.getPackageName(), apiKey, logEnabled, logLevel, captureUncaughtExceptions);
            if (module != null) {
                FlurryMessaging.start(module.getOptions());
            }
        }
    }
}
