// Stands in for the torrent streaming library's Torrent: one streamed file of a torrent in the engine.
package com.github.se_bastiaan.torrentstream;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The file being streamed: its torrent handle, where it lies in the torrent's pieces, and its
 * buffer, the pieces covering its first {@link #BUFFER_BYTES} bytes (or all of a smaller file).
 * A piece counts as downloaded once its hash passed; the engine may still hold it in its disk
 * cache then, so readers of the file wait here until a cache flush has written it.
 */
public class Torrent {

    public static final long BUFFER_BYTES = 8 * 1024 * 1024;

    private final TorrentHandle torrentHandle;
    private final String name;
    private final int fileIndex;
    private final File videoFile;
    private final long fileOffset;
    private final long fileLength;
    private final int pieceLength;
    private final int firstPiece;
    private final int lastBufferPiece;
    private final BitSet finishedPieces = new BitSet();
    private final BitSet onDisk = new BitSet();
    private final BitSet flushing = new BitSet();
    private int bufferProgress;
    private final AtomicBoolean ready = new AtomicBoolean();
    private volatile boolean stopped;

    public Torrent(TorrentHandle torrentHandle, TorrentInfo torrentInfo, int fileIndex, File saveLocation) {
        this.torrentHandle = torrentHandle;
        this.fileIndex = fileIndex;
        FileStorage files = torrentInfo.files();
        name = torrentInfo.name();
        videoFile = new File(saveLocation, files.filePath(fileIndex));
        fileOffset = files.fileOffset(fileIndex);
        fileLength = files.fileSize(fileIndex);
        pieceLength = torrentInfo.pieceLength();
        firstPiece = pieceAt(0);
        lastBufferPiece = pieceAt(Math.max(0, Math.min(fileLength, BUFFER_BYTES) - 1));
    }

    public TorrentHandle getTorrentHandle() {
        return torrentHandle;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public long getFileLength() {
        return fileLength;
    }

    /**
     * Percent of the buffer's pieces downloaded so far; it only grows.
     */
    public synchronized int getBufferProgress() {
        if (bufferProgress < 100) {
            int have = 0;
            for (int piece = firstPiece; piece <= lastBufferPiece; piece++) {
                if (finishedPieces.get(piece) || (!stopped && torrentHandle.havePiece(piece))) {
                    have++;
                }
            }
            bufferProgress = have * 100 / (lastBufferPiece - firstPiece + 1);
        }
        return bufferProgress;
    }

    /**
     * True only for the first call; called once the buffer is complete.
     */
    public boolean markReady() {
        return ready.compareAndSet(false, true);
    }

    /**
     * The piece holding this byte of the file.
     */
    public int pieceAt(long filePosition) {
        return (int) ((fileOffset + filePosition) / pieceLength);
    }

    /**
     * The file position just after this piece's last byte.
     */
    public long pieceEnd(int piece) {
        return (long) (piece + 1) * pieceLength - fileOffset;
    }

    /**
     * Blocks until the piece is downloaded and on disk, asking the engine for it first, then for
     * a cache flush of the pieces it has. Neither the download nor the write of a single piece is
     * reported, so the piece is looked at again every 250 ms. Fails once the stream is stopped.
     */
    public synchronized void waitForPiece(int piece) throws IOException {
        boolean asked = false;
        while (!onDisk.get(piece)) {
            if (stopped) {
                throw new IOException("stream of " + videoFile.getName() + " stopped");
            }
            if (flushing.isEmpty() && torrentHandle.havePiece(piece)) {
                for (int had = firstPiece; had <= pieceAt(Math.max(0, fileLength - 1)); had++) {
                    flushing.set(had, torrentHandle.havePiece(had));
                }
                torrentHandle.flushCache();
            } else if (!asked) {
                torrentHandle.setPieceDeadline(piece, 0);
                asked = true;
            }
            try {
                wait(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted waiting for piece " + piece);
            }
        }
    }

    /**
     * The engine flushed its cache: the pieces it had when asked are on disk.
     */
    public synchronized void cacheFlushed() {
        onDisk.or(flushing);
        flushing.clear();
        notifyAll();
    }

    /**
     * Notes a piece whose hash passed and wakes the readers waiting for pieces.
     */
    public synchronized void pieceFinished(int piece) {
        finishedPieces.set(piece);
        notifyAll();
    }

    /**
     * Ends the stream for its readers: they fail instead of waiting for more pieces.
     */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    @Override
    public String toString() {
        return "Torrent{name=" + name + ", fileIndex=" + fileIndex + ", file=" + videoFile
                + ", length=" + fileLength + "}";
    }
}
