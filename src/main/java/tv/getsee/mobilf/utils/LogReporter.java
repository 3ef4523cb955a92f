package tv.getsee.mobilf.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the reports that go with a log upload (network state, media and cache file trees) as
 * text files, and zips a folder of log files.
 */
public class LogReporter {
    private static final Logger log = LoggerFactory.getLogger(LogReporter.class);

    private static final String NETWORK_FILE = "network.txt";
    private static final String FILE_TREE_FILE = "filetree.txt";
    private static final String CACHE_TREE_FILE = "cachetree.txt";

    /**
     * Writes the active network and every network the system knows.
     */
    public static void saveNetworkData(ConnectivityManager connectivityManager, File dir) {
        try (PrintWriter out = new PrintWriter(new File(dir, NETWORK_FILE), "UTF-8")) {
            out.println("active: " + connectivityManager.getActiveNetworkInfo());
            for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
                out.println(info);
            }
        } catch (Exception e) {
            log.error("cannot save network data", e);
        }
    }

    public static void saveFileTree(File mediaDir, File dir) {
        saveTree(mediaDir, new File(dir, FILE_TREE_FILE));
    }

    public static void saveCacheTree(File cacheDir, File dir) {
        saveTree(cacheDir, new File(dir, CACHE_TREE_FILE));
    }

    /**
     * Zips every file of dir into a new zip in logsDir and returns it, or null when that fails.
     */
    public static File zipLogFiles(File dir, File logsDir) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File zip = new File(logsDir, "logs_" + stamp + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        IOUtils.copy(in, out);
                    }
                    out.closeEntry();
                }
            }
            return zip;
        } catch (Exception e) {
            log.error("cannot zip log files from {}", dir, e);
            return null;
        }
    }

    /**
     * One line per file or folder under root: its path, then its size for files.
     */
    private static void saveTree(File root, File target) {
        try (PrintWriter out = new PrintWriter(target, "UTF-8")) {
            out.println(root);
            writeTree(root, out);
        } catch (IOException e) {
            log.error("cannot save file tree of {}", root, e);
        }
    }

    private static void writeTree(File dir, PrintWriter out) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                out.println(file.getAbsolutePath() + "/");
                writeTree(file, out);
            } else {
                out.println(file.getAbsolutePath() + " " + file.length());
            }
        }
    }
}
