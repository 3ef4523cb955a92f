/*
 * Receives a torrent search result: the file found, or the failure.
 */
package tv.getsee.mobilf.download;

import java.io.File;

public interface TorrentSearchCallback {
    void onSuccess(File file);

    void onError(Throwable throwable);
}
