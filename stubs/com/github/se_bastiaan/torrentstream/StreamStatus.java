// Stands in for the torrent streaming library's StreamStatus: progress of a stream's buffer.
package com.github.se_bastiaan.torrentstream;

/**
 * How much of the buffer, the first part of the streamed file, has been downloaded.
 */
public class StreamStatus {

    /**
     * Percent of the buffer's pieces downloaded, 0..100.
     */
    public final int bufferProgress;

    public StreamStatus(int bufferProgress) {
        this.bufferProgress = bufferProgress;
    }

    @Override
    public String toString() {
        return "StreamStatus{bufferProgress=" + bufferProgress + "}";
    }
}
