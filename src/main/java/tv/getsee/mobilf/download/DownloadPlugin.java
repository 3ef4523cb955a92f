/*
 * Bridges JavaScript plugin calls to a background download service and routes the service's
 * replies back to JavaScript. Each action in execute turns its JSON argument into an Intent
 * carrying a command string and starts the service on Cordova's thread pool. Actions that expect a
 * single answer first park their CallbackContext in a map under a number from a shared counter,
 * and the intent carries that number. The service answers through local broadcasts, which the
 * receiver built in pluginInitialize matches by number, removes from the map and answers once.
 * Progress arrays go instead to the callback kept by initialize, which stays open for repeated
 * results, and the receiver is registered on init and resume and unregistered on pause, guarded by
 * an atomic flag.
 */
package tv.getsee.mobilf.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.AbstractTorrentPlugin;
import tv.getsee.mobilf.services.DownloadService;

public class DownloadPlugin extends AbstractTorrentPlugin {

    /**
     * User-facing text sent with INVALID_ACTION when the service reports the invalidAction status
     * for a download request.
     */
    private static final String MESSAGE_WIFI = "Загрузка начнется при подключении к WiFi. Вы можете включить функцию загрузки через мобильный интернет в настройках приложения.";

    private static final Logger log = LoggerFactory.getLogger(DownloadPlugin.class);

    /**
     * Action of the local broadcasts the receiver listens for; the sending side must use the same
     * string, or no reply reaches this plugin.
     */
    public static final String TV_GETSEE_MOBILE_SERVICES_DOWNLOAD_SERVICE = "tv.getsee.mobilf.services.DownloadService";

    /**
     * Created once in pluginInitialize and reused for every register and unregister, so
     * LocalBroadcastManager always sees the same instance.
     */
    private volatile BroadcastReceiver receiver;
    /**
     * Set by the initialize action; every progress item is sent to it with keepCallback set, and
     * progress arriving before initialize is dropped.
     */
    private volatile CallbackContext progressCallback;
    /**
     * Pending one-shot callbacks keyed by request number; an entry is removed when its reply
     * arrives, so a second reply with the same number finds nothing. Entries are added in execute
     * and removed in the broadcast receiver.
     */
    private final Map<Long, CallbackContext> callbackMap = new ConcurrentHashMap<>();
    /**
     * Source of request numbers; getAndIncrement hands out 0, 1, 2 and so on, giving each pending
     * request a distinct key for the life of the plugin.
     */
    private AtomicLong callbackCount = new AtomicLong(0);
    /**
     * True while the receiver is registered; keeps onResume from registering twice and onPause
     * from unregistering a receiver that is not registered.
     */
    final AtomicBoolean broadcasterRegistered = new AtomicBoolean();

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // One receiver handles every reply from the service, dispatching on the command extra;
        // one-shot replies look up and remove their callback by callBackNumber, and a missing
        // callback (already answered or unknown number) is ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception during dispatch, such as a NullPointerException from a missing
                // command or status extra, or malformed JSON, is logged and swallowed by the outer
                // catch.
                try {
                    String command = intent.getExtras().getString("command");
                    if (command.equals("send")) {
                        // The jsonArray extra holds a JSON array of progress objects; each one is
                        // forwarded separately to the progress callback.
                        sendProgress(new JSONArray(intent.getExtras().getString("jsonArray")));
                    } else if (command.equals("saveResumeData")) {
                        // Resume bytes are written to the file chosen by getResumeData; a write
                        // failure is only logged, and the service is not told about it.
                        byte[] bytes = intent.getByteArrayExtra("bytes");
                        String infohash = intent.getExtras().getString("download_infohash");
                        try {
                            FileUtils.writeByteArrayToFile(getResumeData(infohash), bytes);
                        } catch (Throwable e) {
                            log.warn("Exception on save resume data", e);
                        }
                    } else if (command.equals("sendDownloadCallback")) {
                        // The default 0 means a broadcast without callBackNumber is matched to
                        // request number 0.
                        long callbackCount = intent.getLongExtra("callBackNumber", 0);
                        // Each status maps to exactly one PluginResult; a status not listed here
                        // leaves the callback in the map unanswered.
                        if (intent.getExtras().getString("downloadCallbackStatus").equals("invalidAction")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, MESSAGE_WIFI));
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("statusError")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Раздача уже загружена или загружается!"));
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("sentToAnotherApp")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Передано стороннему приложению"));
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("sentToInnerDownloader")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                // Only this status sends a JSON array, taken from the jsonNames
                                // extra, as the success payload instead of a message string.
                                JSONArray jsonNames = new JSONArray(intent.getExtras().getString("jsonNames"));
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonNames));
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("noMediaDir")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Папка для загрузок недоступна"));
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("noSpace")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Недостаточно места для загрузки"));
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("startDownload")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Загрузка началась!"));
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("error")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                String rusName = intent.getExtras().getString("rusName");
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Не удалось найти торрент файл для раздачи "+rusName));
                            }
                        }
                    } else if (command.equals("listFiles")) {
                        long callbackCount = intent.getLongExtra("callBackNumber", 0);
                        // A missing jsonArray is answered with an empty array, so the caller still
                        // receives a list.
                        if (intent.getExtras().getString("jsonArray") != null) {
                            JSONArray jsonArray = new JSONArray(intent.getExtras().getString("jsonArray"));
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                // listFiles keeps the callback open on the JavaScript side, but
                                // the map entry is already gone, so later broadcasts with this
                                // number are not delivered to it.
                                listFiles(jsonArray, callback);
                            }
                        } else {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                listFiles(new JSONArray(), callback);
                            }
                        }
                    } else if (command.equals("sendDeleteCallback")) {
                        long callbackCount = intent.getLongExtra("callBackNumber",0);
                        // Delete outcomes carry no payload; nothingDelete and successDelete both
                        // resolve with plain OK, so the caller cannot tell them apart.
                        if (intent.getExtras().getString("downloadCallbackStatus").equals("nothingDelete")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));//ничего не удалено
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("successDelete")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));//удалено успешно
                            }
                        } else if (intent.getExtras().getString("downloadCallbackStatus").equals("failureDelete")) {
                            CallbackContext callback = callbackMap.remove(callbackCount);
                            if (callback != null) {
                                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));//ошибка при удалении
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        };
        // Set alongside registration so a following onResume skips a second registration.
        broadcasterRegistered.set(true);
        // Replies are local broadcasts, so only senders inside this app's process reach the
        // receiver.
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(receiver, new IntentFilter(DownloadPlugin.TV_GETSEE_MOBILE_SERVICES_DOWNLOAD_SERVICE));
    }


    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Re-registers after an onPause; broadcasts sent while paused are not delivered, and
        // callbacks waiting on them stay in the map.
        if (!broadcasterRegistered.get()) {
            broadcasterRegistered.set(true);
            LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(receiver, new IntentFilter(DownloadPlugin.TV_GETSEE_MOBILE_SERVICES_DOWNLOAD_SERVICE));
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // receiver is null only if pluginInitialize has not run.
        if (receiver != null && broadcasterRegistered.get()) {
            broadcasterRegistered.set(false);
            LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the service to hide its notifications, started from the thread pool like every
        // other command.
        final Intent intent = new Intent(cordova.getActivity(), DownloadService.class);
        intent.putExtra("command", "hideNotifications");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
        log.info("unregister  BroadcastReceiver");
    }

    /**
     * Handles the initialize action: on Android 6.0 and later requests any missing storage
     * permissions, stores the callback as the progress channel, and sends the configuration object
     * to the service. The permission request is not waited for; the service is started immediately
     * whatever the user answers.
     */
    private void initContext(JSONArray args, CallbackContext callback) throws JSONException {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            List<String> perms = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!perms.isEmpty()) {
                ActivityCompat.requestPermissions(cordova.getActivity(), perms.toArray(new String[perms.size()]), 69);
            }
        }
        // A later initialize replaces the progress callback, and the earlier one stops receiving
        // updates.
        progressCallback = callback;
        final Intent intent = new Intent(cordova.getActivity(), DownloadService.class);
        // args[0] must be a string holding a JSON object; parsing it validates the payload, and a
        // parse error throws JSONException out of execute before any intent is sent.
        JSONObject jsonObject = new JSONObject(args.getString(0));
        intent.putExtra("command", "initContext");
        intent.putExtra("download_args", jsonObject.toString());
        // Starting the service from the thread pool keeps the call off the thread that invoked
        // execute.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }

    /**
     * Returns true for every known action, including getFileById, and false otherwise, which
     * Cordova reports as an invalid action. Only initialize, download, listFiles and deleteFile
     * use the callback; settings, pauseResume and stopService never answer it.
     */
    public boolean execute(String action, final JSONArray args, final CallbackContext callback) throws JSONException {
        boolean handled = false;
        log.debug("execute: " + action);

        if ("stopService".equals(action)) {
            log.info("stopService message received");
            stopService();
        } else if ("initialize".equals(action)) {
            initContext(args, callback);
        } else if ("settings".equals(action)) {
            final Intent intent = new Intent(cordova.getActivity(), DownloadService.class);
            // Same kind of JSON payload as initialize, but sent with the initProperties command
            // and without touching permissions or the progress callback.
            JSONObject jsonObject = new JSONObject(args.getString(0));
            intent.putExtra("command", "initProperties");
            intent.putExtra("download_args", jsonObject.toString());
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    cordova.getActivity().startService(intent);
                }
            });
        } else if ("download".equals(action)) {
            download(args, callback);
        } else if ("getFileById".equals(action)) {
            // accepted as handled, but nothing is done
        } else if ("listFiles".equals(action)) {
            // The callback is put in the map before the service is started, so even a fast reply
            // can already find it.
            long callbackNumber = callbackCount.getAndIncrement();
            callbackMap.put(callbackNumber, callback);
            final Intent intent = new Intent(cordova.getActivity(), DownloadService.class);
            intent.putExtra("command", "listFiles");
            intent.putExtra("callBackNumber", callbackNumber);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    cordova.getActivity().startService(intent);
                }
            });
        } else if ("pauseResume".equals(action)) {
            pauseResume(args, callback);
        } else if ("deleteFile".equals(action)) {
            deleteFile(args, callback);
        } else {
            return handled;
        }
        return true;
    }

    /**
     * Sends the list with keepCallback set, so the JavaScript side keeps the callback open after
     * this result.
     */
    private void listFiles(final JSONArray jsonArray, final CallbackContext callback) throws JSONException {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonArray);
        pluginResult.setKeepCallback(true);
        callback.sendPluginResult(pluginResult);
    }

    /**
     * Registers the callback under a new number and passes the file description from args[0], a
     * JSON object string, to the service; the answer arrives later as a sendDownloadCallback
     * broadcast carrying the same number.
     */
    protected void download(JSONArray args, final CallbackContext callback) throws JSONException {

        long callbackNumber = callbackCount.getAndIncrement();
        callbackMap.put(callbackNumber, callback);
        String rawLocalFile = args.getString(0);
        JSONObject localFile = new JSONObject(rawLocalFile);
        final Intent intent = new Intent(cordova.getActivity(), DownloadService.class);
        intent.putExtra("command", "download");
        intent.putExtra("raw_local_file", localFile.toString());
        intent.putExtra("callBackNumber", callbackNumber);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }

    /**
     * Prefers a resume file under the private work directory and falls back to the app cache
     * directory when none exists there, so the returned file may not exist yet.
     */
    @NonNull
    private File getResumeData(String infohash) {
        File oldWorkDir = webView.getContext().getDir("work", Context.MODE_PRIVATE);
        File file = new File(oldWorkDir, new File(infohash, "resume").getAbsolutePath());
        if (!file.exists()) {
            file = new File(getAppCacheDir(), new File(infohash, "resume").getAbsolutePath());
        }
        return file;
    }

    /**
     * Reads the infohash field from the JSON object in args[0] and forwards it with the
     * pauseResume command; no callback number is sent, so no reply is routed to this callback.
     */
    protected void pauseResume(JSONArray args, final CallbackContext callback) throws JSONException {

        JSONObject jsonObject = new JSONObject(args.getString(0));
        String infohash = jsonObject.getString("infohash");
        final Intent intent = new Intent(cordova.getActivity(), DownloadService.class);
        intent.putExtra("command", "pauseResume");
        intent.putExtra("download_infohash", infohash);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }


    /**
     * Asks the service to stop; nothing is reported back to JavaScript.
     */
    protected void stopService() throws JSONException {
        final Intent intent = new Intent(cordova.getActivity(), DownloadService.class);
        intent.putExtra("command", "stopService");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }


    /**
     * Sends a delete command for the infohash under a fresh callback number; the result comes back
     * as a sendDeleteCallback broadcast with that number.
     */
    protected void deleteFile(JSONArray args, final CallbackContext callback) throws JSONException {
        long callbackNumber = callbackCount.getAndIncrement();
        callbackMap.put(callbackNumber, callback);
        JSONObject jsonObject = new JSONObject(args.getString(0));
        String infohash = jsonObject.getString("infohash");//получили инфохэш на удаление
        final Intent intent = new Intent(cordova.getActivity(), DownloadService.class);
        intent.putExtra("command", "delete");
        intent.putExtra("download_infohash", infohash);
        intent.putExtra("callBackNumber", callbackNumber);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().startService(intent);
            }
        });
    }

    /**
     * Each progress object becomes its own OK result with keepCallback set, so one JavaScript
     * callback receives a stream of updates; nothing is sent until initialize has stored a
     * callback.
     */
    private void sendCallback(JSONObject jsonObject) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
        pluginResult.setKeepCallback(true);
        if (progressCallback != null) {
            progressCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * A non-object element throws JSONException, which is logged and skipped so the remaining
     * items are still sent.
     */
    private void sendProgress(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                sendCallback(jsonObject);
            } catch (JSONException e) {
                log.error("exception send progress", e);
            }
        }
    }


}
