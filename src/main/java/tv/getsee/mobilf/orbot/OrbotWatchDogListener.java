/*
 * Called by the watchdog when proxying is on but Orbot is unavailable.
 */
package tv.getsee.mobilf.orbot;

public interface OrbotWatchDogListener {
    void onDisabled();
}
