/*
 * Sets up process-wide services when the app starts: the Firebase push token is handed to Flurry
 * messaging, Flurry analytics is built with its marketing module and a device-derived user id, and
 * the logback root logger gets a rolling file appender. The static application context and the
 * static key/value constants map can be read from anywhere in the process. onCreate must run
 * before getAppContext returns anything but null. attachBaseContext runs before onCreate and
 * installs MultiDex so that classes in secondary dex files can be loaded during startup.
 */
package tv.getsee.mobilf;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.flurry.GsFlurryMessagingListener;

public class GetseeApp extends Application {
    public static final Logger log = LoggerFactory.getLogger(GetseeApp.class);
    /**
     * Set once in onCreate and never cleared; static so that code without a Context can reach the
     * application context.
     */
    private static Context context;
    /**
     * Process-wide store shared by addConstant and getConstant; entries live until the process
     * dies.
     */
    private final static Map<String, Object> constants = new HashMap<>();
    /**
     * Default channel for notifications that Flurry messaging posts.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "GsFlurryNotification";

    public void onCreate() {
        super.onCreate();
        // Assigned first so that anything called later in onCreate can already use getAppContext.
        GetseeApp.context = getApplicationContext();

        // Pass the Firebase token to Flurry messaging
        Task<InstanceIdResult> firebaseTask = FirebaseInstanceId.getInstance().getInstanceId();
        // The lookup runs asynchronously, so the token reaches Flurry only after onCreate has
        // returned, and only when the task succeeds, since no failure listener is attached.
        firebaseTask.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                GetseeApp.log.info("token received");
                FlurryMessaging.setToken(newToken);
            }
        });

        final FlurryMessagingListener myFlurryMessagingListener =
                new GsFlurryMessagingListener(getApplicationContext());

        // Looks up a drawable named "icon" in this package at runtime; getIdentifier yields 0 when
        // no such resource exists.
        int icon = getResources().getIdentifier("icon", "drawable", getPackageName());

        final FlurryMarketingOptions flurryMessagingOptions =
                new FlurryMarketingOptions.Builder()
                        .setupMessagingWithAutoIntegration()
                        .withDefaultNotificationChannelId(NOTIFICATION_CHANNEL_ID)
                        .withDefaultNotificationIconResourceId(icon)
                        .withDefaultNotificationIconAccentColor(ContextCompat.getColor(this, R.color.bright_blue))
                        .withFlurryMessagingListener(myFlurryMessagingListener)
                        .build();

        // The module has to be complete before FlurryAgent is built, because withModule registers
        // it at build time.
        final FlurryMarketingModule marketingModule = new FlurryMarketingModule(flurryMessagingOptions);

        // The serial-plus-ANDROID_ID string from Utils.getUUID becomes the Flurry user id below.
        String uuid = Utils.getUUID(this);
        log.debug("Flurry initialization with uuid  " + uuid);
        // Verbose Flurry logging is on, and uncaught exceptions are captured by Flurry.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withLogLevel(Log.VERBOSE)
                .withModule(marketingModule)
                .build(this, BuildConstants.FlurryProjectId);
        // Called after build() so the user id goes to the agent just configured.
        FlurryAgent.setUserId(uuid);

        // Errors here, such as no storage directory or an slf4j binding that is not logback, are
        // only logged and startup goes on; messages logged before this point, like the uuid line
        // above, never reach the log file.
        try {
            initializeFileLogger();
        } catch (Exception e) {
            log.warn("Failed to initialize file logger because of {}", e);
        }

        // A VmPolicy built with no detections enabled replaces the current VM policy.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

    }

    public static void addConstant(String key, Object value) {
        // A second call with the same key overwrites the earlier value.
        constants.put(key, value);
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public static Object getConstant(String key) {
        synchronized (constants) {
            return constants.get(key);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate loads classes that may sit in secondary
        // dex files.
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        return context;
    }

    private void initializeFileLogger() {
        // Logs go to <first media dir>/logs/tmp; getDefaultMediaDir throws if no storage directory
        // is found, which the caller's catch absorbs.
        File logs = new File(Utils.getDefaultMediaDir(getBaseContext()), "/logs/tmp");
        logs.mkdirs();
        File logFile = new File(logs, "applog.log");
        // %i is replaced by the window index when rolling, giving applog.1.log to applog.3.log.
        File logFilePattern = new File(logs, "applog.%i.log");

        // Only succeeds when logback-android is the slf4j backend; otherwise the cast throws a
        // ClassCastException.
        LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();

        // Create appender
        RollingFileAppender appender = new RollingFileAppender();
        appender.setContext(loggerContext);
        appender.setFile(logFile.getAbsolutePath());

        // Create rolling policy
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setParent(appender);
        rollingPolicy.setFileNamePattern(logFilePattern.getAbsolutePath());
        rollingPolicy.setMinIndex(1);
        // On rollover applog.2 becomes applog.3, applog.1 becomes applog.2 and applog.log becomes
        // applog.1, while the old applog.3 is dropped, so at most four files exist.
        rollingPolicy.setMaxIndex(3);

        // The policy is started before it is attached, so the appender gets a ready policy.
        rollingPolicy.start();
        appender.setRollingPolicy(rollingPolicy);

        // Create triggering policy
        SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
        // The active file rolls over once it grows past 10 MB.
        triggeringPolicy.setMaxFileSize("10MB");
        triggeringPolicy.start();
        appender.setTriggeringPolicy(triggeringPolicy);

        // Create encoder
        PatternLayoutEncoder patternLayoutEncoder = new PatternLayoutEncoder();
        // Each line holds timestamp, level padded to five characters, thread, calling
        // class.method:line and the message.
        patternLayoutEncoder.setPattern("%d %-5level [%thread] %class.%method:%line - %msg%n");
        patternLayoutEncoder.setContext(loggerContext);
        patternLayoutEncoder.start();

        appender.setEncoder(patternLayoutEncoder);
        // Started last, after policy, trigger and encoder are set, since logback appenders read
        // these in start().
        appender.start();

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root =  loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        // Added alongside any appenders the root already has, so every logger that inherits from
        // root also writes to the file.
        root.addAppender(appender);
    }
}
