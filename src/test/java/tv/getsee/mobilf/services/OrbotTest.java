/*
 * Runs OrbotPlugin and DownloadService's proxy watchdog in one flow. Proxy flags are stored in
 * "profile-opts" and sent to DownloadService while Orbot isn't installed. The stored options must
 * then shrink to useCellNetwork, and the session's proxy must be off. Then "start" must launch an
 * install intent for Orbot. Once a package is registered and validation is skipped, "settings"
 * must start no activity and broadcast Orbot's start action instead.
 */
package tv.getsee.mobilf.services;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.swig.settings_pack;

import info.guardianproject.netcipher.proxy.OrbotHelper;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.getsee.mobilf.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OrbotPlugin asks to install Orbot when it is absent and requests a start when it is present;
 * the watchdog turns DownloadService's proxy off and clears the stored flags when Orbot is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbotTest {
    private static final int OK = PluginResult.Status.OK.ordinal();

    @Test
    public void orbotIsInstalledOrStartedAndTheWatchdogDropsTheProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start h = Start.launch();
        // quote turns the options into a JSON string literal so they travel as one string
        // argument.
        String opts = JSONObject.quote("{\"trackerProxy\":true,\"peersProxy\":true,\"useCellNetwork\":true}");
        h.call("MediaPlugin setItem [\"profile-opts\", " + opts + "]").await(15000);
        h.call("DownloadPlugin settings [" + opts + "]");
        assertTrue(h.until(30000, () -> h.service(DownloadService.class) != null));
        // Each poll calls getItem again until only useCellNetwork is left of the stored options.
        assertTrue(h.until(30000, () -> "{\"useCellNetwork\":true}".equals(
                h.call("MediaPlugin getItem [\"profile-opts\"]").await(15000).getStrMessage())));
        // The session's proxy type must be none, with both tracker and peer proxying off.
        SettingsPack settings = h.service(DownloadService.class).sessionManager.settings();
        assertEquals(settings_pack.proxy_type_t.none.swigValue(),
                settings.getInteger(settings_pack.int_types.proxy_type.swigValue()));
        assertFalse(settings.getBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue()));
        assertFalse(settings.getBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue()));

        assertEquals(OK, h.call("OrbotPlugin start []").await(15000).getStatus());
        Intent install = h.startedActivities().get(h.startedActivities().size() - 1);
        assertTrue(install.getDataString().contains("org.torproject.android"));

        PackageInfo orbot = new PackageInfo();
        orbot.packageName = OrbotHelper.ORBOT_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(orbot);
        // OrbotHelper also checks Orbot's signing key, which no test package can carry.
        OrbotHelper.get(app).skipOrbotValidation();
        // started records the activity count, which must not grow once Orbot is present.
        int started = h.startedActivities().size();
        assertEquals(OK, h.call("OrbotPlugin settings [{\"peersProxy\":true}]").await(15000).getStatus());
        assertEquals(started, h.startedActivities().size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> OrbotHelper.ACTION_START.equals(i.getAction())));
        h.close();
    }
}
