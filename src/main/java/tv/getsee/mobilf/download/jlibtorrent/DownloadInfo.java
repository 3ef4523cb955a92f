/*
 * Holds one download record as DBDownloadInfoHelper reads or writes it, together with transfer
 * counters that are kept only in memory. infohash and totalLength are fixed by the constructor;
 * the other stored fields are filled through setters when a record is read back. The file list
 * grows through addFile and is searched by getFileByIndex.
 */
package tv.getsee.mobilf.download.jlibtorrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A download record: the torrent, where it is saved, its state and its files. The id is null
 * until the record is persisted. The transfer counters are set by the alert handler and live in
 * memory only.
 */
public class DownloadInfo {
    /**
     * Set by DBDownloadInfoHelper.persist; update and delete find the row by this value.
     */
    private Long id;
    private final String infohash;
    private final long totalLength;
    private Long shareId;
    private String attrs;
    private int contentType;
    private String location;
    private Long createTime;
    private DownloadState downloadState;
    /**
     * getFiles returns this list itself, not a copy, so any change a caller makes to it changes
     * the record directly.
     */
    private final List<DownloadInfoFile> files = new ArrayList<DownloadInfoFile>();

    /**
     * The getters hand out these holders themselves, so callers update them in place;
     * DBDownloadInfoHelper stores none of them.
     */
    private final AtomicLong totalDownloaded = new AtomicLong();
    private final AtomicLong totalUploaded = new AtomicLong();
    private final AtomicInteger downloadSpeed = new AtomicInteger();
    private final AtomicInteger uploadSpeed = new AtomicInteger();

    public DownloadInfo(String infohash, long totalLength) {
        this.infohash = infohash;
        this.totalLength = totalLength;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getInfohash() {
        return infohash;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public Long getShareId() {
        return shareId;
    }

    public void setShareId(Long shareId) {
        this.shareId = shareId;
    }

    public String getAttrs() {
        return attrs;
    }

    public void setAttrs(String attrs) {
        this.attrs = attrs;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public List<DownloadInfoFile> getFiles() {
        return files;
    }

    public void addFile(DownloadInfoFile file) {
        files.add(file);
    }

    /**
     * The file whose torrent index equals the given one, or null.
     */
    public DownloadInfoFile getFileByIndex(Integer index) {
        for (DownloadInfoFile file : files) {
            // A null argument matches no file, but a file whose own index is null throws
            // NullPointerException here.
            if (file.getIndex().equals(index)) {
                return file;
            }
        }
        return null;
    }

    public AtomicLong getTotalDownloaded() {
        return totalDownloaded;
    }

    public AtomicLong getTotalUploaded() {
        return totalUploaded;
    }

    public AtomicInteger getDownloadSpeed() {
        return downloadSpeed;
    }

    public AtomicInteger getUploadSpeed() {
        return uploadSpeed;
    }
}
