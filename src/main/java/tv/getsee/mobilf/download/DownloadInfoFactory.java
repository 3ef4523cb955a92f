/*
 * Flattens one file of a download into a JSON object that combines download-level fields (share
 * id, infohash, state, content type, attributes) with per-file fields (index, lengths, episode,
 * file name).
 */
package tv.getsee.mobilf.download;

import org.json.JSONException;
import org.json.JSONObject;

import tv.getsee.mobilf.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobilf.download.jlibtorrent.DownloadState;

public final class DownloadInfoFactory {

	public static JSONObject toJson(DownloadInfo info, DownloadInfoFile file) throws JSONException {
		JSONObject o = new JSONObject();
		// Joining share id and file index makes the id distinct per file; share 42 with file index
		// 3 gives "42_3".
		o.put("id", info.getShareId() + "_" + file.getIndex());
		o.put("infohash", info.getInfohash());

		if (info.getDownloadState() != null) {
			// State is written as the enum ordinal, so the numbers follow DownloadState's
			// declaration order, and a null state gives the same 0 as the first constant.
			o.put("state", info.getDownloadState().ordinal());
		} else {
			o.put("state", 0);
		}
		
		o.put("contentType", info.getContentType());

		// A finished download reports the full total as its current length.
		if (DownloadState.SUCCESSFUL == info.getDownloadState()) {
			o.put("length", file.getTotalLength());
		} else {
			o.put("length", file.getLength());
		}
		
		o.put("totalLength", file.getTotalLength());
		o.put("fileIndex", file.getIndex());
		o.put("episode", file.getEpisode());

		// The download's attribute map is copied into a new object and the file name is added, so
		// every file's entry carries its own name.
		JSONObject attrs = new JSONObject(info.getAttrs())
				.put("fileName", file.getFileName());

		o.put("attrs", attrs);

		return o;
	}

}
