// Stands in for the torrent stream server library's TorrentServerListener: the events of a stream.
package com.github.se_bastiaan.torrentstreamserver;

import com.github.se_bastiaan.torrentstream.StreamStatus;
import com.github.se_bastiaan.torrentstream.Torrent;

/**
 * Receives the events of the stream started by {@link TorrentStreamServer#startStream}. The calls
 * come from the torrent engine's threads.
 */
public interface TorrentServerListener {

    /** The torrent was added to the engine; nothing is downloaded yet. */
    void onStreamPrepared(Torrent torrent);

    /** The chosen file is downloading, in order. */
    void onStreamStarted(Torrent torrent);

    /** The stream failed; no further events follow for it. */
    void onStreamError(Torrent torrent, Exception e);

    /** The buffer is complete. */
    void onStreamReady(Torrent torrent);

    /** One more piece of the chosen file was downloaded. */
    void onStreamProgress(Torrent torrent, StreamStatus status);

    /** The stream was stopped and its torrent removed. */
    void onStreamStopped();

    /** The file is served over HTTP at this url. */
    void onServerReady(String url);
}
