package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One entry of the download queue as broadcast to the UI, copied from the downloader's entity.
 */
public class VodDownEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
