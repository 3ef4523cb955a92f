package tv.getsee.mobilf.download.jlibtorrent;

/**
 * One file of a download record: its index in the torrent, its priority (a Priority name), its
 * path inside the torrent, the bytes done so far and, for series, the episode it holds.
 */
public class DownloadInfoFile {
    private Integer index;
    private String priority;
    private long totalLength;
    private long length;
    private String fileName;
    private Integer episode;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getEpisode() {
        return episode;
    }

    public void setEpisode(Integer episode) {
        this.episode = episode;
    }
}
