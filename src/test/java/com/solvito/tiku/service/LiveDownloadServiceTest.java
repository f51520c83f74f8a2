/*
 * Drives LiveDownloadService under Robolectric by broadcast and checks what it leaves in
 * DatabaseUtil, in toasts and in its queue broadcasts. Each test writes a 20000-byte recording "a"
 * and a 3-byte "b" into a temporary folder, which VodDownLoader reads through the BASE_PROPERTY
 * system property. holdBytes can swap that folder for a loopback HTTP server whose bodies wait on
 * a latch, so a download can be caught in the middle. send drains the main looper at once, while
 * await polls, because copying runs on the downloader's own thread and reaches the service only
 * through posted callbacks.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	private static final String ACTION = "com.solvito.WNKyijian.tiku.live.vod.";

	@Rule
	public TemporaryFolder recordings = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opens once. Until then every HTTP body is held, and tearDown opens it so no server thread
	 * stays blocked after the test.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private ServiceController<LiveDownloadService> controller;
	private HttpServer server;
	/**
	 * Bytes left off each served body: the declared length then exceeds what arrives, so the copy
	 * ends in an IOException.
	 */
	private int cut;

	@Before
	public void setUp() throws Exception {
		System.setProperty(VodDownLoader.BASE_PROPERTY, "file:" + recordings.getRoot());
		// 20000 bytes take three 8192-byte reads, at 8192, 16384 and 20000 bytes, giving progress
		// of 40, 81 and 100 percent.
		Files.write(recordings.newFile("a").toPath(), new byte[20000]);
		Files.write(recordings.newFile("b").toPath(), new byte[] { 1, 2, 3 });
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
		// Opened after destroy, so any exchange still waiting writes or fails and the server can
		// stop.
		gate.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the recordings on loopback, holding each body back until the gate opens, less cut bytes. */
	private void holdBytes() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = Files.readAllBytes(new File(recordings.getRoot(), exchange.getRequestURI().getPath()).toPath());
			// Headers go out before the wait, so download's probe, which opens and closes the
			// stream, returns at once. The probe's own exchange then stays held on its pooled
			// thread.
			exchange.sendResponseHeaders(200, bytes.length);
			try {
				gate.await();
				exchange.getResponseBody().write(bytes, 0, bytes.length - cut);
			} catch (Exception e) {
				// the connection was closed before the body went out
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// download reads the property on each call, so every add from here on uses the server.
		System.setProperty(VodDownLoader.BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Adds lesson "a" from the loopback server and waits until its bytes are held back. */
	private void startHeldDownload() throws Exception {
		holdBytes();
		send("add", "a");
		// The test expects START in the database once headers arrive, while the body is still held
		// at the gate.
		await(() -> code(VodDownLoadStatus.START).equals(status("a")));
	}

	private void send(String action, String vodId) {
		Intent intent = new Intent(ACTION + action).setPackage(app.getPackageName()).putExtra("vodId", vodId);
		app.sendBroadcast(intent);
		// Runs the receiver now, but not any callback the worker posts later.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(String vodId) {
		// An unknown id yields LiveVod's empty status, which matches no code.
		return new DatabaseUtil(app).queryByVodId(vodId).status;
	}

	private static String code(VodDownLoadStatus status) {
		// Statuses are stored as decimal text: FINISH gives "5".
		return status.getStatus() + "";
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, each draining the looper. The final
		// assert fails the test on timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private List<Intent> queueBroadcasts() {
		List<Intent> queues = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The recorded broadcasts include the test's own sends, so only the queue broadcasts
			// are kept.
			if ((ACTION + "notifyWTKlist").equals(intent.getAction())) {
				queues.add(intent);
			}
		}
		return queues;
	}

	@SuppressWarnings("unchecked")
	private static VodDownEntity entity(Intent queue, String vodId) {
		// Returns null when the id is absent from that snapshot, as after a delete.
		for (VodDownEntity entity : (List<VodDownEntity>) queue.getSerializableExtra("vodentity")) {
			if (entity.getDownloadId.equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	@Test
	public void addedLessonsDownloadInTurnAndFinishInTheDatabase() throws Exception {
		send("add", "a");
		send("add", "b");
		await(() -> code(VodDownLoadStatus.FINISH).equals(status("b")));

		String path = new DatabaseUtil(app).queryByVodId("a").localPath;
		assertEquals(code(VodDownLoadStatus.FINISH), status("a"));
		assertArrayEquals(new byte[20000], Files.readAllBytes(new File(path).toPath()));
		List<Intent> queues = queueBroadcasts();
		for (Intent queue : queues) {
			VodDownEntity second = entity(queue, "b");
			// Once b has left WAIT, a must already be FINISH, so the lessons download one after
			// the other.
			if (second != null && second.getnStatus != VodDownLoadStatus.WAIT.getStatus()) {
				assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity(queue, "a").getnStatus);
			}
		}
		Intent last = queues.get(queues.size() - 1);
		assertEquals(100, entity(last, "a").getnPercent);
		assertEquals(20000, entity(last, "a").getnLength);
		assertTrue(last.getIntExtra("index", -1) > queues.get(0).getIntExtra("index", -1));
	}

	@Test
	public void refusedAddsShowTheirToast() {
		// Each refusal (empty id, missing recording, no base address) is expected to show its own
		// toast.
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "missing");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		System.clearProperty(VodDownLoader.BASE_PROPERTY);
		send("add", "a");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopThenBeginDownloadsAgain() throws Exception {
		startHeldDownload();
		send("stop", "a");
		await(() -> code(VodDownLoadStatus.STOP).equals(status("a")));
		send("begin", "a");
		// The stopped copy is still blocked in its read. Once it wakes, a is no longer current, so
		// it returns, and the worker takes the re-queued a and copies it again in full.
		gate.countDown();
		await(() -> code(VodDownLoadStatus.FINISH).equals(status("a")));
	}

	@Test
	public void readFailureMarksTheLessonFailed() throws Exception {
		holdBytes();
		// Set before the add, so the body carries 19000 of the 20000 declared bytes.
		cut = 1000;
		gate.countDown();
		send("add", "a");
		await(() -> code(VodDownLoadStatus.FAILED).equals(status("a")));
	}

	@Test
	public void deleteRemovesTheEntryAndItsFile() throws Exception {
		send("add", "b");
		await(() -> code(VodDownLoadStatus.FINISH).equals(status("b")));
		File saved = new File(new DatabaseUtil(app).queryByVodId("b").localPath);

		// Delete carries a list under "vodlist" instead of "vodId", so send doesn't fit here.
		app.sendBroadcast(new Intent(ACTION + "delete").setPackage(app.getPackageName())
				.putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("b"))));
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> queues = queueBroadcasts();
		assertEquals(null, entity(queues.get(queues.size() - 1), "b"));
		assertFalse(saved.exists());
	}

	@Test
	public void listRequestIsAnsweredWithTheQueue() {
		// With no id, exactly one queue broadcast is expected, sent before idle returns.
		send("notifylist.service", null);
		assertEquals(1, queueBroadcasts().size());
		assertTrue(queueBroadcasts().get(0).hasExtra("vodentity"));
	}

	@Test
	public void unfinishedLessonIsQueuedAgainByTheNextService() throws Exception {
		startHeldDownload();
		// a is the downloader's current entry, so download answers 1 and a toast follows.
		send("add", "a");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		controller.destroy();

		// VodDownLoader keeps its entries per folder for the whole process, so the new service's
		// downloader still sees a as unfinished. The test expects a to be queued again without
		// another add.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		gate.countDown();
		await(() -> code(VodDownLoadStatus.FINISH).equals(status("a")));
	}
}
