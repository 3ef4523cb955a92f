/*
 * Connects Cordova JavaScript calls to NetCipher's OrbotHelper to start Orbot, stop, or apply
 * proxy settings. execute stores each incoming CallbackContext under a fresh id and routes the
 * action to onStop, or to onStart and then run or install. Each of those removes the context by id
 * and answers it. execute is synchronized, so requests run one at a time.
 */
package tv.getsee.mobilf.orbot;

import info.guardianproject.netcipher.proxy.OrbotHelper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrbotPlugin extends CordovaPlugin {
    private static final Logger log = LoggerFactory.getLogger(OrbotPlugin.class);

    /**
     * Per-request keys; incrementAndGet makes the first id 1 and each later one distinct.
     */
    private final AtomicLong callbackIdGenerator = new AtomicLong();
    /**
     * Pending contexts by id; each handled action removes its entry, so a context is answered at
     * most once through this map.
     */
    private final Map<Long, CallbackContext> callbacks = new ConcurrentHashMap<>();
    /**
     * compareAndSet lets only the first execute call on this plugin instance apply the timeout
     * patch below.
     */
    private final AtomicBoolean inited = new AtomicBoolean();

    @Override
    public synchronized boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        log.info("handle incoming request. {} {}", action, args);
        final long callbackId = callbackIdGenerator.incrementAndGet();
        callbacks.put(callbackId, callbackContext);
        final OrbotHelper orbotHelper = OrbotHelper.get(this.cordova.getActivity());
        if (inited.compareAndSet(false, true)) {
            //rewrite onTimeout
            try {
                // Replaces OrbotHelper's private onStatusTimeout runnable with one that only logs;
                // if the field is absent, the exception is logged and execute carries on
                // unpatched.
                Field field = orbotHelper.getClass().getDeclaredField("onStatusTimeout");
                field.setAccessible(true);
                field.set(orbotHelper, new Runnable() {
                    @Override
                    public void run() {
                        //dummy runnable, only logs
                        log.debug("dummy thread");
                    }
                });
            } catch (Exception ex) {
                log.warn("exception on reflect orbot", ex);
            }
            orbotHelper.installTimeout(-1L);
            orbotHelper.statusTimeout(-1L);
        }
        if ("settings".equals(action)) {
            // A missing or JSON-null key counts as false, so {"peersProxy":true} gives
            // tracker=false, peers=true and takes the start path.
            boolean tracker = args.getJSONObject(0).isNull("trackerProxy") ? false : args.getJSONObject(0).getBoolean("trackerProxy");
            boolean peers = args.getJSONObject(0).isNull("peersProxy") ? false : args.getJSONObject(0).getBoolean("peersProxy");
            if (tracker || peers) {
                orbotHelper.init();
                onStart(callbackId, orbotHelper);
            } else {
                onStop(callbackId);
            }
        } else if ("start".equals(action)) {
            orbotHelper.init();
            onStart(callbackId, orbotHelper);
        } else if ("stop".equals(action)) {
            onStop(callbackId);
        } else {
            log.warn("unknown action in orbot plugin: {}", action);
            callbacks.remove(callbackId);
            // The action is answered with ERROR, yet execute still returns true, so Cordova treats
            // it as handled.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "unknown action"));
        }
        return true;
    }

    private void onStop(long callbackId) {
        final CallbackContext callbackContext = callbacks.remove(callbackId);
        if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
    }

    private void onStart(final long callbackId, final OrbotHelper orbotHelper) {
        if (!orbotHelper.isInstalled())
            install(callbackId, orbotHelper);
        else {
            run(callbackId, orbotHelper);
        }
    }

    private void run(long callbackId, final OrbotHelper orbotHelper) {
        // OK is sent before requestStart, so success means the request was issued, not that Orbot
        // is running.
        final CallbackContext callbackContext = callbacks.remove(callbackId);
        if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        orbotHelper.requestStart(cordova.getActivity());
    }

    private void install(long callbackId, final OrbotHelper orbotHelper) {
        // OK follows the install request at once and does not wait for installation to finish.
        orbotHelper.installOrbot(cordova.getActivity());
        final CallbackContext callbackContext = callbacks.remove(callbackId);
        if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
    }

}
