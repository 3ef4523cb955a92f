// Stands in for the torrent streaming library's TorrentOptions: the settings one stream runs with.
package com.github.se_bastiaan.torrentstream;

import java.io.File;

/**
 * Settings of a stream: where its files go, which connections go through the local SOCKS proxy,
 * and whether the files are removed when the stream stops. Built with {@link Builder}.
 */
public class TorrentOptions {

    public final File saveLocation;
    public final boolean trackerProxy;
    public final boolean peersProxy;
    public final boolean removeFilesAfterStop;

    private TorrentOptions(Builder builder) {
        saveLocation = builder.saveLocation;
        trackerProxy = builder.trackerProxy;
        peersProxy = builder.peersProxy;
        removeFilesAfterStop = builder.removeFilesAfterStop;
    }

    @Override
    public String toString() {
        return "TorrentOptions{saveLocation=" + saveLocation + ", trackerProxy=" + trackerProxy
                + ", peersProxy=" + peersProxy + ", removeFilesAfterStop=" + removeFilesAfterStop + "}";
    }

    /**
     * Collects the settings; anything not set stays null or false.
     */
    public static class Builder {
        private File saveLocation;
        private boolean trackerProxy;
        private boolean peersProxy;
        private boolean removeFilesAfterStop;

        public Builder saveLocation(File saveLocation) {
            this.saveLocation = saveLocation;
            return this;
        }

        public Builder trackerProxy(boolean trackerProxy) {
            this.trackerProxy = trackerProxy;
            return this;
        }

        public Builder peersProxy(boolean peersProxy) {
            this.peersProxy = peersProxy;
            return this;
        }

        public Builder removeFilesAfterStop(boolean removeFilesAfterStop) {
            this.removeFilesAfterStop = removeFilesAfterStop;
            return this;
        }

        public TorrentOptions build() {
            return new TorrentOptions(this);
        }
    }
}
