/*
 * Robolectric tests that drive MediaPlugin screens through the Start harness and check each call's
 * answer. saveLogs must give a zip holding the app log and the three LogReporter reports. VK login
 * must answer with a code or cancel, and logout must clear cookies. playAudio must answer with a
 * position or an error, the trailer call must fall back to the watch page, and selectDir must list
 * storages, survive rotation and answer cancel with an error.
 */
package tv.getsee.mobilf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.webkit.CookieManager;
import android.widget.RadioGroup;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the start harness: saving logs, VK login and logout, audio, the YouTube trailer and the
 * storage choice (with the removable storages StorageHelper finds).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    /**
     * Status ordinals, compared with getStatus.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These messages are JSON-encoded strings; wrapping one in brackets and reading element 0
     * unquotes it, so "a.zip" with its quotes becomes a.zip.
     */
    private static String text(PluginResult result) throws Exception {
        return new JSONArray("[" + result.getMessage() + "]").getString(0);
    }

    @Test
    public void saveLogsZipsAppLogAndReports() throws Exception {
        Start h = Start.launch();
        // Answers with the path of the new zip.
        PluginResult result = h.call("MediaPlugin saveLogs []").await(30000);
        assertEquals(OK, result.getStatus());
        Set<String> names = new HashSet<>();
        try (ZipFile zip = new ZipFile(text(result))) {
            Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
        }
        // Entries are plain file names, and the assertion message lists the names that were found.
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList(
                "applog.log", "network.txt", "filetree.txt", "cachetree.txt")));
        h.close();
    }

    @Test
    public void vkLoginAnswersCodeErrorCancelsLogoutClearsCookies() throws Exception {
        Start h = Start.launch();
        // The fourth argument is the redirect address that the answer is built on.
        String args = " [\"\",\"\",\"7\",\"http://127.0.0.1:8091/vk\"]";
        Start.Call login = h.call("MediaPlugin vkLogEvent" + args);
        // A page carrying a code in its fragment makes the call answer with the redirect address
        // plus ?code= and that code.
        h.run("page https://oauth.vk.com/blank.html#code=abc");
        assertEquals("http://127.0.0.1:8091/vk?code=abc", text(login.await(15000)));

        Start.Call denied = h.call("MediaPlugin vkLogEvent" + args);
        Activity vk = h.top();
        h.run("page https://oauth.vk.com/error?err=2");
        // An error page closes the login activity with RESULT_CANCELED and returns to the main
        // activity without answering.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vk).getResultCode());
        assertSame(h.activity(), h.top());
        assertTrue(denied.results.isEmpty());

        // A cookie is set first so the logout can be seen to clear it.
        CookieManager.getInstance().setCookie("https://vk.com", "remixsid=1");
        h.call("MediaPlugin vkLogoutEvent []");
        assertFalse(CookieManager.getInstance().hasCookies());
        h.close();
    }

    @Test
    public void playAudioAnswersPositionAtEndOrBackAndPlayerError() throws Exception {
        // An empty file from the temporary folder serves as the track.
        String song = folder.newFile("song.mp3").getPath();
        Start h = Start.launch();

        PluginResult ended = h.call("MediaPlugin playAudio [\"" + song + "\"]").await(30000);
        assertEquals(OK, ended.getStatus());
        // Played to the end, the call answers with the full length as the position.
        assertEquals(String.valueOf(Start.AUDIO_MILLIS), ended.getMessage());

        Start.Call stopped = h.call("MediaPlugin playAudio [\"" + song + "\"]");
        h.pump(500);
        // Back after 500 ms stops playback, and the call answers with a position above zero.
        h.run("back");
        assertTrue(Integer.parseInt(stopped.await(15000).getMessage()) > 0);

        // An unreachable local address makes the player fail, and the error message includes the
        // IO error code.
        PluginResult failed = h.call("MediaPlugin playAudio [\"http://127.0.0.1:9/none.mp3\"]").await(30000);
        assertEquals(ERROR, failed.getStatus());
        assertTrue(failed.getMessage(), failed.getMessage().contains(String.valueOf(MediaPlayer.MEDIA_ERROR_IO)));
        h.close();
    }

    @Test
    public void youtubeTrailerOpensWatchPageWhenPlayerGivesUp() {
        Start h = Start.launch();
        h.call("MediaPlugin playYoutube [\"dQw4w9WgXcQ\"]");
        // The fallback opens the watch page for the same video id with ACTION_VIEW.
        assertTrue(h.until(15000, () -> h.startedActivities().stream()
                .anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                        && "http://www.youtube.com/watch?v=dQw4w9WgXcQ".equals(intent.getDataString()))));
        h.close();
    }

    @Test
    public void storageChoiceOffersMountedRemovableStorageAndAnswersCancel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File card = folder.newFolder("card");
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        // A mounted removable volume.
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("card", card, "SD",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // An unmounted removable volume next to it.
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("ejected", folder.newFolder("ejected"), "USB",
                Process.myUserHandle(), Environment.MEDIA_UNMOUNTED).setIsRemovable(true).build());
        // The answer expected for the card: its app-specific Movies folder.
        String cardMovies = new File(card, "Android/data/tv.getsee.mobilf/files/Movies").getAbsolutePath();
        Start h = Start.launch();

        Start.Call chosen = h.call("MediaPlugin selectDir []");
        RadioGroup storages = h.top().findViewById(R.id.radioGroup);
        // Two choices are offered; the second is picked and must answer with the card path.
        assertEquals(2, storages.getChildCount());
        storages.check(storages.getChildAt(1).getId());
        h.run("click btnConfirm");
        assertEquals(cardMovies, text(chosen.await(15000)));

        // a rotated chooser still offers the storages and answers
        Start.Call rotated = h.call("MediaPlugin selectDir []");
        // Rotation recreates the chooser, which must still list both choices and answer OK.
        h.run("rotate");
        assertEquals(2, ((RadioGroup) h.top().findViewById(R.id.radioGroup)).getChildCount());
        h.run("click btnConfirm");
        PluginResult rotatedResult = rotated.await(15000);
        assertTrue("a rotated chooser answers", rotatedResult != null && rotatedResult.getStatus() == OK);

        // Checked after both choices were confirmed: defaultMediaFolder answers with the
        // application's default media dir.
        PluginResult folderResult = h.call("MediaPlugin defaultMediaFolder []").await(15000);
        assertEquals(Utils.getDefaultMediaDir(app).getAbsolutePath(), text(folderResult));

        Start.Call cancelled = h.call("MediaPlugin selectDir []");
        // Cancel answers with an error status.
        h.run("click btnCancel");
        PluginResult cancelResult = cancelled.await(15000);
        assertTrue("cancel answers an error", cancelResult != null && cancelResult.getStatus() == ERROR);
        h.close();
    }
}
