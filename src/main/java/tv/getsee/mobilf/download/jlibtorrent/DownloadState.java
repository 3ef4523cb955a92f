package tv.getsee.mobilf.download.jlibtorrent;

/**
 * State of a download record. The web app receives the ordinal, so the order is fixed.
 */
public enum DownloadState {
    LOADING,
    PAUSED,
    SUCCESSFUL,
    ERROR
}
