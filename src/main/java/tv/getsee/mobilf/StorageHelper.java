package tv.getsee.mobilf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the mounted removable storages (SD cards, USB drives) through the system StorageManager.
 */
public class StorageHelper {
    private static final Logger log = LoggerFactory.getLogger(StorageHelper.class);
    private static final StorageHelper INSTANCE = new StorageHelper();

    public static StorageHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Removable volumes in the mounted state, in the order the system lists them. Volume paths are
     * public from API 30; earlier systems give an empty list, their removable app folders come
     * from getExternalFilesDirs.
     */
    public ArrayList<MountDevice> getRemovableMountedDevices() {
        ArrayList<MountDevice> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = (StorageManager) GetseeApp.getAppContext().getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    result.add(new MountDevice(volume.getDirectory().getAbsolutePath()));
                } else {
                    log.debug("storage volume skipped: {}, state {}", volume.getDirectory(), volume.getState());
                }
            }
        }
        return result;
    }

    /**
     * A mounted storage: its mount path.
     */
    public static class MountDevice {
        private final String path;

        public MountDevice(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
