// Stand-in for the video SDK's recording downloader, which no registry serves. It copies the
// recording of id X from <base>/X, the base address (a file: folder or a loopback http: address)
// being the system property "gensee.vod.base", into the download folder on a worker thread, and
// reports each step to the listener on the main thread.
package com.gensee.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VodDownLoader implements Runnable {

	public static final String BASE_PROPERTY = "gensee.vod.base";

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);

		void onDLFinish(String downLoadId, String localPath);
	}

	/** The entries of each download folder, kept for the next instance in the process. */
	private static final Map<File, List<VodDownLoadEntity>> LISTS = new HashMap<>();

	private final OnDownloadListener listener;
	private final File folder;
	private final Handler handler;
	private final List<VodDownLoadEntity> entries;
	private final LinkedList<VodDownLoadEntity> waiting = new LinkedList<>();
	private VodDownLoadEntity current;
	private boolean autoNext;
	private boolean kicked;
	private volatile boolean released;

	private VodDownLoader(Context context, OnDownloadListener listener, String folder) {
		this.listener = listener;
		this.folder = folder != null ? new File(folder) : new File(context.getFilesDir(), "vod");
		handler = new Handler(context.getMainLooper());
		synchronized (LISTS) {
			entries = LISTS.computeIfAbsent(this.folder, f -> new ArrayList<>());
		}
		new Thread(this, "VodDownLoader").start();
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String folder) {
		return new VodDownLoader(context, listener, folder);
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
		notifyAll();
	}

	public List<VodDownLoadEntity> getDownloadList() {
		synchronized (entries) {
			return new ArrayList<>(entries);
		}
	}

	/**
	 * Queues the recording: 0 when queued, 5 for an empty id, 6 when no base address is set, 1 when
	 * it is already waiting or downloading, 4 when the recording is not there, 3 when the download
	 * folder can't be made.
	 */
	public synchronized int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		String base = System.getProperty(BASE_PROPERTY);
		if (base == null || base.isEmpty()) {
			return 6;
		}
		VodDownLoadEntity entity = find(id);
		if (entity != null && (entity == current || waiting.contains(entity))) {
			return 1;
		}
		URL url;
		try {
			url = new URL(base + "/" + id);
			url.openStream().close();
		} catch (IOException e) {
			return 4;
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return 3;
		}
		if (entity == null) {
			entity = new VodDownLoadEntity(id, url.getHost(), new File(folder, id));
			synchronized (entries) {
				entries.add(entity);
			}
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		waiting.add(entity);
		kicked = true;
		notifyAll();
		return 0;
	}

	public synchronized void stop(String id) {
		VodDownLoadEntity entity = find(id);
		if (entity != null && (entity == current || waiting.remove(entity))) {
			if (entity == current) {
				current = null;
			}
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
			report(() -> listener.onDLStop(id));
		}
	}

	public synchronized void delete(List<String> ids) {
		for (String id : ids) {
			VodDownLoadEntity entity = find(id);
			if (entity != null) {
				waiting.remove(entity);
				if (entity == current) {
					current = null;
				}
				synchronized (entries) {
					entries.remove(entity);
				}
				entity.file.delete();
			}
		}
	}

	/** Ends the worker; nothing more is reported, and the entries keep their statuses. */
	public synchronized void release() {
		released = true;
		notifyAll();
	}

	@Override
	public void run() {
		while (true) {
			VodDownLoadEntity entity;
			synchronized (this) {
				while (!released && (waiting.isEmpty() || !(autoNext || kicked))) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (released) {
					return;
				}
				kicked = false;
				current = entity = waiting.poll();
				entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
				entity.nPercent = 0;
			}
			String id = entity.downLoadId;
			report(() -> listener.onDLPrepare(id));
			fetch(entity);
		}
	}

	private void fetch(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		try {
			URLConnection connection = new URL(System.getProperty(BASE_PROPERTY) + "/" + id).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(entity.file)) {
				long length = connection.getContentLengthLong();
				entity.nLength = Math.max(length, 0);
				entity.nStatus = VodDownLoadStatus.START.getStatus();
				report(() -> listener.onDLStart(id));
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					if (!isCurrent(entity)) {
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					int percent = length > 0 ? (int) (done * 100 / length) : 0;
					if (percent != entity.nPercent) {
						entity.nPercent = percent;
						report(() -> listener.onDLPosition(id, percent));
					}
				}
				if (done < length) {
					throw new IOException("recording cut short");
				}
				entity.nLength = done;
			}
			entity.nPercent = 100;
			if (end(entity, VodDownLoadStatus.FINISH)) {
				report(() -> listener.onDLFinish(id, entity.file.getAbsolutePath()));
			}
		} catch (IOException e) {
			if (end(entity, VodDownLoadStatus.FAILED)) {
				report(() -> listener.onDLError(id, -1));
			}
		}
	}

	/** Ends the current entry with the status, unless it was stopped, deleted or released. */
	private synchronized boolean end(VodDownLoadEntity entity, VodDownLoadStatus status) {
		if (!isCurrent(entity)) {
			return false;
		}
		current = null;
		entity.nStatus = status.getStatus();
		return true;
	}

	private synchronized boolean isCurrent(VodDownLoadEntity entity) {
		return !released && current == entity;
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity entity : getDownloadList()) {
			if (entity.downLoadId.equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private void report(Runnable callback) {
		handler.post(() -> {
			if (!released) {
				callback.run();
			}
		});
	}
}
