/*
 * Static helpers used around the app: device checks and description, storage discovery, file and
 * URI conversion, JSON reading that treats JSON null as absent, MIME lookup, size formatting and
 * file checksums. getStorageList builds the ordered list of writable movie directories, and
 * getDefaultMediaDir takes the first entry, so the primary storage comes first. Nothing here keeps
 * mutable state apart from the read-only MIME table filled in the static block.
 */
package tv.getsee.mobilf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private final static Logger log = LoggerFactory.getLogger(Utils.class);
	/**
	 * Floats, so that bytesToReadable's divisions keep the fraction.
	 */
	private static final float KB = 1024;
	private static final float MB = KB*KB;
	private static final float GB = MB*KB;
	/**
	 * Keys are lower-case extensions including the dot, which is the form getMimeType looks up.
	 */
	private static final Map<String,String> MIME_TYPES = new HashMap<>();
	
	static {
		MIME_TYPES.put(".pdf", "application/pdf");
		MIME_TYPES.put(".fb2", "application/x-fictionbook");
		MIME_TYPES.put(".epub", "application/epub+zip");
		MIME_TYPES.put(".doc", "application/msword");
		MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put(".txt", "text/*");
		MIME_TYPES.put(".rtf", "application/rtf");
	}
	
    @SuppressWarnings("deprecation")
    static public boolean isTablet(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Needs an Activity context, or the cast throws. The shortest side in dp must be at least
        // 600; for example 1080x1920 at density 3.0 gives 360 dp, so the device counts as a phone.
        return Math.min(width, height) / metrics.density >= 600;
    }
	
    /**
     * Generates device id from the serial number and ANDROID_ID.
     */
    @SuppressLint("NewApi")
	public static String getUUID(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        // Joins Build.SERIAL and ANDROID_ID with a hyphen, with no hashing or formatting.
        return android.os.Build.SERIAL + "-" + Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * Generates human-readable device description.
     */
    public static String getDeviceDescription(Context context) {
        // Builds text such as "Tablet Android <release> <model>"; it goes through isTablet, so it
        // needs an Activity context too.
        StringBuilder buf = new StringBuilder(32);
        buf.append(Utils.isTablet(context)? "Tablet" : "Phone");
        buf.append(" Android ");
        buf.append(android.os.Build.VERSION.RELEASE).append(' ');
        buf.append(android.os.Build.MODEL);
        return buf.toString();
    }

    /**
     * Returns the first media storage directory
     */
    public static File getDefaultMediaDir(Context context) {
        ArrayList<String> mediaDirs = Utils.getStorageList(context);
        // Throws IndexOutOfBoundsException when getStorageList finds no directory.
        return new File(mediaDirs.get(0));
    }
    
	public static File getFile(String uri) {
		File file = null;
		if (uri!=null && !uri.isEmpty()) {
			Uri uriObject = Uri.parse(uri);
			String scheme = uriObject.getScheme();
			if (scheme==null || "file".equals(scheme)) {
				file = new File(uriObject.getPath());
			}
		}
		return file;
	}
	
    public static String optString(JSONObject json, String key, String fallback) {
        // isNull is true for a missing key and for JSON null, so both yield the fallback rather
        // than the text "null".
        return (json.isNull(key) ? fallback : json.optString(key, fallback));
    }

    public static String optString(JSONObject json, String key) {
        // Same null handling as above, with null as the fallback.
        return (json.isNull(key) ? null : json.optString(key, null));
    }

    public static String optString(JSONArray json, int index) {
        return (json.isNull(index) ? null : json.optString(index, null));
    }

    public static Long optLong(JSONObject json, String key) {
        // Null for missing or JSON null; other values go through JSONObject.optLong.
        return (json.isNull(key) ? null : json.optLong(key));
    }
    
    public static String getMimeType(String file) {
    	String type = "application/*";
    	// Takes everything from the last dot on; with no dot, lastIndexOf gives -1, so the whole
    	// name is used and matches nothing.
    	String ext = file.substring(Math.max(0, file.lastIndexOf(".")));
    	String knownType = MIME_TYPES.get(ext.toLowerCase());
    	if (knownType!=null) {
    		type = knownType;
    	}
    	return type;
    }
    
    /**
     * Возвращает список путей к медиа-хранилищам
     */
    @SuppressLint("NewApi")
	public static ArrayList<String> getStorageList(Context ctx) {
        List<String> destinationPaths = new ArrayList<>();

        // From API 19, every external files dir for Movies is listed, one per storage volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] possibleExtDirs = ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
            if (possibleExtDirs != null) {
                for (int dirIdx = 0; dirIdx < possibleExtDirs.length; dirIdx++) {
                	// Null entries, as for a volume that is not mounted, are skipped.
                	if (possibleExtDirs[dirIdx] == null) continue;
                    // Only directories that exist are kept; others are just logged.
                    if (possibleExtDirs[dirIdx].exists()) {
                    	destinationPaths.add(possibleExtDirs[dirIdx].getAbsolutePath());
                    } else {
                        log.warn("Unexpected external storage: " + possibleExtDirs[dirIdx].getAbsolutePath());
                    }
                }
            }
        } else {
            // older than KitKat
        	destinationPaths.add(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath());
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Adds the app-specific Movies folder on each mounted removable device that the first
            // pass did not return.
            ArrayList<StorageHelper.MountDevice> removableDevices = StorageHelper.getInstance().getRemovableMountedDevices();
            for ( StorageHelper.MountDevice removableDevice : removableDevices) {
            	File removableDir = new File(removableDevice.getPath(), "Android/data/tv.getsee.mobilf/files/Movies");
            	removableDir.mkdirs();
            	// Created first, then kept only if writable, and only if not already listed, so
            	// there are no duplicates.
            	if (removableDir.canWrite()) {
                	String dirName = removableDir.getAbsolutePath();
                	if (!destinationPaths.contains(dirName)) destinationPaths.add(dirName);
            	}
            }
        }
        // Hands back a new ArrayList copy in discovery order.
        return new ArrayList<>(destinationPaths);
    }
    
    /**
     * Представляет число байт в удобном читаемом виде
     */
    public static String bytesToReadable(long bytes) {
		String display;
		// Uses strict comparisons, so exactly 1024 bytes prints "1024.00 б" and 1536 prints "1.50
		// Кб"; Locale.US fixes the decimal point.
		if (bytes>GB) {
			display = String.format(Locale.US, "%.2f Гб", bytes / GB);
		}
		else if (bytes>MB) {
		    display = String.format(Locale.US, "%.2f Мб", bytes / MB);
		}
		else if (bytes>KB) {
		    display = String.format(Locale.US, "%.2f Кб", bytes / KB);
		}
		else {
			display = String.format(Locale.US, "%.2f б", (float)bytes);
		}
		return display;
    }
    
    /**
     * Предоставляет права на доступ к файлу внешним приложениям
     */
    public static void grantUriPermissionsToIntent(Context context, Intent intent, Uri fileUri) {
		PackageManager packageManager = context.getPackageManager();
		// Every package with an activity that can handle the intent gets read and write access to
		// the URI.
		List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
    }

    /**
     * Preparing a file's URI with content:// schema
     */
	public static Uri getUriFromFile(Context context, File file) {
        // Преобразуем в URI content://com.package.name вместо file://
        String authority = context.getApplicationContext().getPackageName() + ".tv.getsee.mobilf.provider";
		// The authority must match a FileProvider declared with the same name, and the file must
		// lie under that provider's configured paths, or FileProvider throws.
		return FileProvider.getUriForFile(context, authority, file);
	}

    /**
     * Apache Commons library is used here
     */
    public static String getFileChecksum(File file) {
        String checksumStr;
        try{
            // Reads the whole file through CRC32; the value is an unsigned 32-bit number shown in
            // decimal.
            Checksum checksum = FileUtils.checksum(file, new CRC32());
            long checksumValue = checksum.getValue();
            checksumStr = Long.toString(checksumValue);
        } catch (Exception e) {
            // Failure returns an error text in place of the number, so callers comparing checksums
            // as strings see a mismatch.
            checksumStr = "Error while getting checksum: " + e.getMessage();
        }
        return checksumStr;
    }
}
