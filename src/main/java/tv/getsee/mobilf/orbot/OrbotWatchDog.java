/*
 * Periodically checks whether stored options ask for a proxy and, if Orbot is missing or stopped,
 * notifies registered listeners and removes the proxy flags from those options. The single
 * instance schedules its own run on a background thread when first created. Once the flags are
 * removed, later runs return early until they are set again.
 */
package tv.getsee.mobilf.orbot;

import info.guardianproject.netcipher.proxy.OrbotHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.DBDownloadInfoHelper;
import tv.getsee.mobilf.GetseeApp;

public class OrbotWatchDog implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(OrbotWatchDog.class);
    /**
     * Created when the class loads, so GetseeApp.getAppContext() must already return a context the
     * first time OrbotWatchDog is used.
     */
    public final static OrbotWatchDog INSTANCE = new OrbotWatchDog();
    /**
     * Keyed by class, so each class holds at most one listener, and adding again replaces the
     * earlier one.
     */
    private Map<Class<?>, OrbotWatchDogListener> listeners = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private DBDownloadInfoHelper dbHelper;

    private OrbotWatchDog() {
        dbHelper = new DBDownloadInfoHelper(GetseeApp.getAppContext());
        // First check 5 seconds after construction, then 5 seconds after each run ends.
        scheduler.scheduleWithFixedDelay(this, 5, 5, TimeUnit.SECONDS);
    }

    public static OrbotWatchDog getInstance(){
        return INSTANCE;
    }

    public void addListener(Class<?> clazz, OrbotWatchDogListener listener){
        listeners.put(clazz,listener);
    }

    public void removeListener(Class<?> clazz){
        listeners.remove(clazz);
    }

    @Override
    public void run() {
        try {
            log.debug("orbot watchdog: run");
            String property = dbHelper.getProperty("profile-opts");
            JSONObject jsonObj = property == null ? new JSONObject() : new JSONObject(property);
            boolean tracker = jsonObj.isNull("trackerProxy") ? false : jsonObj.getBoolean("trackerProxy");
            boolean peers = jsonObj.isNull("peersProxy") ? false : jsonObj.getBoolean("peersProxy");
            // Absent or null flags count as false, so when no options are stored, nothing is
            // checked.
            if (!(tracker|| peers)){
                log.debug("orbot watchdog: proxy disabled");
                return;
            }
            if (!OrbotHelper.isOrbotInstalled(GetseeApp.getAppContext())||!OrbotHelper.isOrbotRunning(GetseeApp.getAppContext())) {
                log.debug("orbot watchdog: orbot disabled");
                for (Class<?> key:listeners.keySet()){
                    OrbotWatchDogListener listener = listeners.get(key);
                    listener.onDisabled();
                }
                // Runs after listeners are notified; removing the flags makes the next run stop at
                // the proxy check above.
                replaceProperties();
                log.debug("orbot watchdog: finished");
            } else {
                log.debug("orbot watchdog: orbot enabled");
            }

        } catch (Throwable t) {
            // Catching everything keeps the task scheduled, since scheduleWithFixedDelay stops
            // repeating a task that throws.
            log.warn("Exception on schedule orbot-watchdog", t);
        }
    }

    // retries until the stored profile-opts are swapped atomically
    private void replaceProperties() throws JSONException {
        String property;
        String newValue;
        do {
            log.debug("orbot watchdog: try replace properties");
            property = dbHelper.getProperty("profile-opts");
            // Stored {"trackerProxy":true,"x":1} becomes {"x":1}; the loop repeats whenever
            // compareAndSetProperty rejects the value that was read.
            JSONObject jsonObj = new JSONObject(property);
            jsonObj.remove("trackerProxy");
            jsonObj.remove("peersProxy");
            newValue = jsonObj.toString();
            log.debug("orbot watchdog: replace {} to new profile-opts {}",property,newValue);
        } while (!dbHelper.compareAndSetProperty("profile-opts",property,newValue));
    }
}
