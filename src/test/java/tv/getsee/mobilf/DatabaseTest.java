/*
 * Robolectric tests of persistence. Key-value items set through MediaPlugin calls must survive
 * closing and relaunching the app. compareAndSetProperty of DBDownloadInfoHelper must lose no
 * update while several helpers compete. A DownloadInfo with its files must read back field by
 * field after persist and update, and vanish after delete.
 */
package tv.getsee.mobilf;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.getsee.mobilf.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobilf.download.jlibtorrent.DownloadState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The key-value store through MediaPlugin, and the database the downloads rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * getStatus returns an int, so the enum is compared by its ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    @Test
    public void itemsSurviveAnAppRestart() throws Exception {
        Start h = Start.launch();
        // k is written twice, and the later value, v2, must be the one that survives.
        assertEquals(OK, h.call("MediaPlugin setItem [\"k\",\"v1\"]").await(15000).getStatus());
        h.call("MediaPlugin setItem [\"k\",\"v2\"]").await(15000);
        h.call("MediaPlugin setItem [\"gone\",\"x\"]").await(15000);
        assertEquals(OK, h.call("MediaPlugin removeItem [\"gone\"]").await(15000).getStatus());
        // Closing ends the app, so the next launch can read only what was stored.
        h.close();

        h = Start.launch();
        // getItem answers with the value as JSON text, so a string arrives quoted.
        assertEquals("\"v2\"", h.call("MediaPlugin getItem [\"k\"]").await(15000).getMessage());
        // A removed key answers with no message at all.
        assertNull(h.call("MediaPlugin getItem [\"gone\"]").await(15000).getStrMessage());
        JSONObject items = new JSONObject(h.call("MediaPlugin getItems []").await(15000).getMessage());
        assertEquals("v2", items.getString("k"));
        assertFalse(items.has("gone"));
        h.close();
    }

    @Test
    public void compareAndSetRefusesStaleValuesAcrossInstancesAndThreads() throws Exception {
        DBDownloadInfoHelper first = new DBDownloadInfoHelper(RuntimeEnvironment.getApplication());
        first.setProperty("counter", "0");
        // The expected value 5 does not match the stored 0, so nothing changes and false comes
        // back.
        assertFalse(first.compareAndSetProperty("counter", "5", "6"));

        List<Thread> threads = new ArrayList<>();
        // Four threads, each with its own helper, add 25 each: 4 × 25 = 100.
        for (int t = 0; t < 4; t++) {
            Thread thread = new Thread(() -> {
                DBDownloadInfoHelper db = new DBDownloadInfoHelper(RuntimeEnvironment.getApplication());
                for (int i = 0; i < 25; i++) {
                    String value;
                    do {
                        // After a failed compare-and-set the loop re-reads and retries, so no
                        // increment is lost.
                        value = db.getProperty("counter");
                    } while (!db.compareAndSetProperty("counter", value, String.valueOf(Integer.parseInt(value) + 1)));
                }
            });
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            // The wait is bounded; a stuck thread leaves the count short and fails the assertion.
            thread.join(60000);
        }
        assertEquals("100", first.getProperty("counter"));
    }

    @Test
    public void downloadRecordIsReadBackAfterUpdateAndGoneAfterDelete() {
        DBDownloadInfoHelper db = new DBDownloadInfoHelper(RuntimeEnvironment.getApplication());
        DownloadInfo info = new DownloadInfo("ABCDEF", 300);
        info.setShareId(42L);
        info.setAttrs("{\"rusName\":\"x\"}");
        info.setContentType(1);
        info.setLocation("/media");
        info.setDownloadState(DownloadState.LOADING);
        for (int i = 0; i < 2; i++) {
            DownloadInfoFile file = new DownloadInfoFile();
            file.setIndex(i);
            file.setPriority("IGNORE");
            // Total lengths are 100 for file 0 and 200 for file 1.
            file.setTotalLength(100 * (i + 1));
            file.setFileName("show/" + i + ".mkv");
            info.addFile(file);
        }
        db.persist(info);
        // persist gives the record its id.
        assertNotNull(info.getId());

        info.setDownloadState(DownloadState.SUCCESSFUL);
        info.getFiles().get(1).setPriority("NORMAL");
        info.getFiles().get(1).setEpisode(2);
        info.getFiles().get(1).setLength(150);
        // update must store both the new state and the changed fields of file 1.
        db.update(info);

        // A fresh helper reads the record back, so the values come from the database and not from
        // the object.
        DownloadInfo read = new DBDownloadInfoHelper(RuntimeEnvironment.getApplication()).findByInfohas("ABCDEF");
        assertEquals(info.getId(), read.getId());
        assertEquals(Long.valueOf(42), read.getShareId());
        assertEquals("{\"rusName\":\"x\"}", read.getAttrs());
        assertEquals(1, read.getContentType());
        assertEquals("/media", read.getLocation());
        // The create time was never set, so it reads back as null.
        assertNull(read.getCreateTime());
        assertEquals(DownloadState.SUCCESSFUL, read.getDownloadState());
        assertEquals(2, read.getFiles().size());
        DownloadInfoFile second = read.getFileByIndex(1);
        assertEquals("NORMAL", second.getPriority());
        assertEquals(Integer.valueOf(2), second.getEpisode());
        assertEquals(150, second.getLength());
        assertEquals(200, second.getTotalLength());
        assertEquals("show/1.mkv", second.getFileName());
        // File 0 was untouched by the update and keeps its first values.
        assertEquals("IGNORE", read.getFileByIndex(0).getPriority());
        assertNull(read.getFileByIndex(0).getEpisode());
        assertEquals("ABCDEF", db.findAll().get(0).getInfohash());
        assertEquals(1, db.findAll().size());

        // After the read-back copy is deleted, neither the infohash lookup nor findAll finds the
        // record.
        db.delete(read);
        assertNull(db.findByInfohas("ABCDEF"));
        assertTrue(db.findAll().isEmpty());
    }
}
