// Stands in for the torrent stream server library's AdsServer, the local ads server; plain stand-in.
package com.github.se_bastiaan.torrentstreamserver.adsserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide ads server. Nothing in the app serves ads through it, so stopping it only logs.
 */
public class AdsServer {
    private static final Logger log = LoggerFactory.getLogger(AdsServer.class);

    private static AdsServer instance;

    private AdsServer() {
    }

    public static synchronized AdsServer getInstance() {
        if (instance == null) {
            instance = new AdsServer();
        }
        return instance;
    }

    public void stop() {
        log.info("ads server stopped");
    }
}
