// Stands in for the torrent stream server library's TorrentStreamServer: streams a torrent's file over local HTTP.
package com.github.se_bastiaan.torrentstreamserver;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.PieceFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentAlert;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.github.se_bastiaan.torrentstream.StreamStatus;
import com.github.se_bastiaan.torrentstream.Torrent;
import com.github.se_bastiaan.torrentstream.TorrentOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import catalog.ByteRange;
import fi.iki.elonen.NanoHTTPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.AbstractTorrentPlugin;

/**
 * The process-wide stream server. startTorrentStream starts a torrent session; startStream opens
 * a .torrent at a file: URL and downloads the chosen file in order, the other files skipped,
 * reporting the progress of its buffer (see {@link Torrent}). Once the buffer is complete the
 * file is served over HTTP on the host and port set, Range requests honoured, and the listeners
 * get its URL; a read past the downloaded part waits for its piece. One stream runs at a time.
 * Listener calls come from the caller's thread and the session's alert thread, never while this
 * server holds its lock.
 */
public class TorrentStreamServer {
    private static final Logger log = LoggerFactory.getLogger(TorrentStreamServer.class);


    private static TorrentStreamServer instance;

    private final List<TorrentServerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String serverHost;
    private volatile int serverPort;
    private volatile TorrentOptions torrentOptions = new TorrentOptions.Builder().build();

    private SessionManager sessionManager;
    private volatile Torrent currentTorrent;
    private TorrentOptions streamOptions;
    private VideoServer videoServer;

    private final AlertListener alertListener = new AlertListener() {
        @Override
        public int[] types() {
            return new int[]{AlertType.PIECE_FINISHED.swig(), AlertType.TORRENT_FINISHED.swig(),
                    AlertType.CACHE_FLUSHED.swig(), AlertType.TORRENT_ERROR.swig(), AlertType.FILE_ERROR.swig()};
        }

        @Override
        public void alert(Alert<?> alert) {
            Torrent torrent = currentTorrent;
            try {
                TorrentHandle handle = ((TorrentAlert<?>) alert).handle();
                if (torrent == null || !handle.isValid() || !handle.infoHash().equals(torrent.getTorrentHandle().infoHash())) {
                    return;
                }
                if (alert.type() == AlertType.PIECE_FINISHED) {
                    torrent.pieceFinished(((PieceFinishedAlert) alert).pieceIndex());
                    onProgress(torrent);
                } else if (alert.type() == AlertType.TORRENT_FINISHED) {
                    onProgress(torrent);
                } else if (alert.type() == AlertType.CACHE_FLUSHED) {
                    torrent.cacheFlushed();
                } else {
                    streamError(torrent, new IOException(alert.message()));
                }
            } catch (Exception e) {
                log.error("failed to handle {} for {}", alert, torrent, e);
            }
        }
    };

    private TorrentStreamServer() {
    }

    public static synchronized TorrentStreamServer getInstance() {
        if (instance == null) {
            instance = new TorrentStreamServer();
        }
        return instance;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void addListener(TorrentServerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TorrentServerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Options for the next stream. The proxy settings reach a running session at once.
     */
    public synchronized void setTorrentOptions(TorrentOptions torrentOptions) {
        this.torrentOptions = torrentOptions;
        if (sessionManager != null) {
            sessionManager.applySettings(proxySettings(sessionManager.settings(), torrentOptions));
        }
    }

    /**
     * Starts the torrent session, once until stopTorrentStream.
     */
    public synchronized void startTorrentStream() {
        if (sessionManager == null) {
            sessionManager = new SessionManager();
            sessionManager.addListener(alertListener);
            sessionManager.start(new SessionParams(proxySettings(AbstractTorrentPlugin.defaultSettings(), torrentOptions)));
            log.info("torrent session started");
        }
    }

    public boolean isStreaming() {
        return currentTorrent != null;
    }

    /**
     * Adds the torrent of the .torrent file at torrentUrl to the session, saving under the
     * options' save location, and starts downloading the file at fileIndex in order. Any stream
     * still running is stopped first. Failures go to onStreamError.
     */
    public void startStream(String torrentUrl, int fileIndex) {
        if (isStreaming()) {
            stopStream();
        }
        Torrent torrent = null;
        try {
            TorrentInfo torrentInfo = new TorrentInfo(new File(new URI(torrentUrl)));
            Priority[] priorities = Priority.array(Priority.IGNORE, torrentInfo.numFiles());
            priorities[fileIndex] = Priority.NORMAL;

            SessionManager session;
            TorrentOptions options;
            synchronized (this) {
                session = sessionManager;
                options = torrentOptions;
            }
            if (session == null) {
                throw new IllegalStateException("the torrent session is not started");
            }
            session.download(torrentInfo, options.saveLocation, null, priorities, null);
            TorrentHandle handle = session.find(torrentInfo.infoHash());
            if (handle == null) {
                throw new IOException("the torrent " + torrentInfo.name() + " was not added");
            }
            torrent = new Torrent(handle, torrentInfo, fileIndex, options.saveLocation);
            synchronized (this) {
                currentTorrent = torrent;
                streamOptions = options;
            }
            log.info("stream prepared: {}", torrent);
            for (TorrentServerListener listener : listeners) {
                listener.onStreamPrepared(torrent);
            }

            handle.setSequentialDownload(true);
            handle.resume();
            for (TorrentServerListener listener : listeners) {
                listener.onStreamStarted(torrent);
            }
        } catch (Exception e) {
            streamError(torrent, e);
        }
    }

    /**
     * Stops serving, removes the torrent from the session (with its files when the stream's
     * options say so) and tells the listeners.
     */
    public void stopStream() {
        Torrent torrent;
        TorrentOptions options;
        VideoServer server;
        SessionManager session;
        synchronized (this) {
            torrent = currentTorrent;
            if (torrent == null) {
                return;
            }
            currentTorrent = null;
            options = streamOptions;
            server = videoServer;
            videoServer = null;
            session = sessionManager;
        }
        torrent.stop();
        if (server != null) {
            server.stop();
        }
        if (session != null) {
            if (options.removeFilesAfterStop) {
                session.remove(torrent.getTorrentHandle(), SessionHandle.Options.DELETE_FILES);
            } else {
                session.remove(torrent.getTorrentHandle());
            }
        }
        log.info("stream stopped: {}", torrent);
        for (TorrentServerListener listener : listeners) {
            listener.onStreamStopped();
        }
    }

    /**
     * Stops the stream and the torrent session.
     */
    public void stopTorrentStream() {
        stopStream();
        SessionManager session;
        synchronized (this) {
            session = sessionManager;
            sessionManager = null;
        }
        if (session != null) {
            session.removeListener(alertListener);
            session.stop();
            log.info("torrent session stopped");
        }
    }

    /**
     * Proxy keys as DownloadService sets them: the local SOCKS5 proxy, used for tracker and peer
     * connections as the options say.
     */
    private static SettingsPack proxySettings(SettingsPack settings, TorrentOptions options) {
        boolean proxy = options.trackerProxy || options.peersProxy;
        settings.setString(settings_pack.string_types.proxy_hostname.swigValue(), proxy ? "127.0.0.1" : "");
        settings.setInteger(settings_pack.int_types.proxy_port.swigValue(), proxy ? 9050 : 0);
        settings.setInteger(settings_pack.int_types.proxy_type.swigValue(),
                proxy ? settings_pack.proxy_type_t.socks5.swigValue() : settings_pack.proxy_type_t.none.swigValue());
        settings.setBoolean(settings_pack.bool_types.proxy_hostnames.swigValue(), proxy);
        settings.setBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue(), options.trackerProxy);
        settings.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), options.peersProxy);
        return settings;
    }

    /**
     * Reports the buffer progress; the first time the buffer is complete the file is served. The
     * engine may drop piece alerts when busy, so each alert counts the pieces it has too, and
     * the torrent's finished alert counts them once more.
     */
    private void onProgress(Torrent torrent) {
        StreamStatus status = new StreamStatus(torrent.getBufferProgress());
        for (TorrentServerListener listener : listeners) {
            listener.onStreamProgress(torrent, status);
        }
        if (status.bufferProgress == 100 && torrent.markReady()) {
            log.info("buffer ready: {}", torrent);
            for (TorrentServerListener listener : listeners) {
                listener.onStreamReady(torrent);
            }
            String url;
            try {
                url = serve(torrent);
            } catch (Exception e) {
                streamError(torrent, e);
                return;
            }
            if (url != null) {
                for (TorrentServerListener listener : listeners) {
                    listener.onServerReady(url);
                }
            }
        }
    }

    /**
     * Starts the HTTP server for the torrent's file; null when the stream was stopped meanwhile.
     */
    private synchronized String serve(Torrent torrent) throws IOException, URISyntaxException {
        if (currentTorrent != torrent) {
            return null;
        }
        VideoServer server = new VideoServer(serverHost, serverPort, torrent);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        videoServer = server;
        String url = new URI("http", null, serverHost, serverPort, "/" + torrent.getVideoFile().getName(), null, null).toASCIIString();
        log.info("serving {} at {}", torrent, url);
        return url;
    }

    private void streamError(Torrent torrent, Exception e) {
        log.error("stream error: {}", torrent, e);
        for (TorrentServerListener listener : listeners) {
            listener.onStreamError(torrent, e);
        }
    }

    /**
     * Serves the streamed file at any path, the whole file or the first range asked for.
     */
    private static class VideoServer extends NanoHTTPD {
        private final Torrent torrent;

        VideoServer(String host, int port, Torrent torrent) {
            super(host, port);
            this.torrent = torrent;
        }

        @Override
        public Response serve(IHTTPSession session) {
            long length = torrent.getFileLength();
            ByteRange range = ByteRange.of(session.getHeaders().get("range"), length);
            long start = range.start;
            long end = range.end;
            boolean partial = range.partial;
            if (partial && start > end) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
            Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    getMimeTypeForFile(torrent.getVideoFile().getName()),
                    new PieceInputStream(torrent, start, end - start + 1), end - start + 1);
            response.addHeader("Accept-Ranges", "bytes");
            if (partial) {
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            return response;
        }
    }

    /**
     * Reads a span of the streamed file from disk, waiting for each piece before reading it.
     */
    private static class PieceInputStream extends InputStream {
        private final Torrent torrent;
        private long position;
        private long remaining;
        private RandomAccessFile file;

        PieceInputStream(Torrent torrent, long position, long remaining) {
            this.torrent = torrent;
            this.position = position;
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            if (length == 0) {
                return 0;
            }
            int piece = torrent.pieceAt(position);
            torrent.waitForPiece(piece);
            if (file == null) {
                file = new RandomAccessFile(torrent.getVideoFile(), "r");
            }
            int count = (int) Math.min(length, Math.min(remaining, torrent.pieceEnd(piece) - position));
            file.seek(position);
            int read = file.read(buffer, offset, count);
            if (read < 0) {
                throw new IOException("unexpected end of " + torrent.getVideoFile());
            }
            position += read;
            remaining -= read;
            return read;
        }

        @Override
        public void close() throws IOException {
            if (file != null) {
                file.close();
            }
        }
    }
}
