// Stand-in for the instance-ID service: one token per install, kept in a file of the app.
package com.google.firebase.iid;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.GetseeApp;

/**
 * Instance ID lookup. The token is made once per install, a random UUID kept in the file
 * "instance-id" under the app's files dir, and read back on later lookups.
 */
public class FirebaseInstanceId {
    private static final Logger log = LoggerFactory.getLogger(FirebaseInstanceId.class);
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final Executor executor = Executors.newSingleThreadExecutor();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Looks the token up on a background thread; the task succeeds with it.
     */
    public Task<InstanceIdResult> getInstanceId() {
        // The stand-in has no provider of its own that could hand it a context.
        final Context context = GetseeApp.getAppContext();
        return Tasks.call(executor, new Callable<InstanceIdResult>() {
            @Override
            public InstanceIdResult call() throws Exception {
                File file = new File(context.getFilesDir(), "instance-id");
                if (!file.exists()) {
                    FileUtils.writeStringToFile(file, UUID.randomUUID().toString(), StandardCharsets.UTF_8);
                    log.info("instance id made");
                }
                final String token = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                return new InstanceIdResult() {
                    @Override
                    public String getToken() {
                        return token;
                    }
                };
            }
        });
    }
}
