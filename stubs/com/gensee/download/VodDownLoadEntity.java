// Stand-in for the video SDK's download entry, which no registry serves.
package com.gensee.download;

import java.io.File;

public class VodDownLoadEntity {

	final String downLoadId;
	final String nickName;
	volatile int nStatus = VodDownLoadStatus.WAIT.getStatus();
	volatile int nPercent;
	volatile long nLength;
	final File file;

	VodDownLoadEntity(String downLoadId, String nickName, File file) {
		this.downLoadId = downLoadId;
		this.nickName = nickName;
		this.file = file;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	/** The recording's name, which is its id on the recording server. */
	public String getVodSubject() {
		return downLoadId;
	}

	/** The recording server's host; empty for a folder. */
	public String getNickName() {
		return nickName;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
