/*
 * Checks the lesson download service end to end. Recordings are served from a temporary folder
 * named by the vod.server.dir property, rows are put into tiku.db as the lesson screens would add
 * them, and commands arrive as broadcasts under the custom permission. Results are read back from
 * the database through DatabaseUtil and from the newest notifyWTKlist broadcast. The downloader
 * copies one chunk per main-looper message, so idle() runs a whole download to its end, while
 * untilAStarts() halts as soon as lesson a is started.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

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

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest
{
	/**
	 * Statuses are stored as the decimal string of a VodDownLoadStatus number, so rows and
	 * entities are compared against these strings.
	 */
	private static final String START = VodDownLoadStatus.START.getStatus() + "";
	private static final String STOP = VodDownLoadStatus.STOP.getStatus() + "";
	private static final String FINISH = VodDownLoadStatus.FINISH.getStatus() + "";

	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DatabaseUtil database;

	@Before
	public void serveRecordings() throws Exception
	{
		System.setProperty("vod.server.dir", server.getRoot().getAbsolutePath());
		// A fixed seed makes both 5000-byte recordings the same on every run; at 1024 bytes per
		// read, each takes five chunks and then one end-of-stream read.
		Random random = new Random(1);
		for (String id : new String[] { "a", "b" })
		{
			byte[] recording = new byte[5000];
			random.nextBytes(recording);
			Files.write(server.newFile(id).toPath(), recording);
		}
	}

	/** Creates the service as Android does, then adds rows as the lesson screens do. */
	private ServiceController<LiveDownloadService> start(String... rows)
	{
		ServiceController<LiveDownloadService> controller =
				Robolectric.buildService(LiveDownloadService.class).create();
		// DatabaseUtil is built before the raw inserts so that its helper has made the live_vod
		// table; inserted rows carry only vodId, leaving status and localPath null.
		database = new DatabaseUtil(app);
		SQLiteDatabase db = app.openOrCreateDatabase("tiku.db", 0, null);
		for (String id : rows)
			db.execSQL("INSERT INTO live_vod (vodId) VALUES (?)", new Object[] { id });
		db.close();
		return controller;
	}

	private void send(Intent intent)
	{
		app.sendBroadcast(intent, "com.solvito.custom.permission");
	}

	private void send(String action, String vodId)
	{
		send(new Intent("com.solvito.kuaijizc.tiku.live.vod." + action).putExtra("vodId", vodId));
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's tasks one by one until lesson a's download has started. */
	private void untilAStarts()
	{
		// Steps one task at a time because idle() would carry the download all the way to FINISH;
		// the loop stops on the first task after which the row reads START.
		while (!START.equals(row("a").status))
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private LiveVod row(String id)
	{
		return database.queryByVodId(id);
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Walks back from the newest broadcast, so the list returned is the latest notifyWTKlist
		// one, and any other action is skipped.
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("com.solvito.kuaijizc.tiku.live.vod.notifyWTKlist".equals(sent.get(i).getAction()))
				return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
		throw new AssertionError("no download list was broadcast");
	}

	@Test
	public void downloadsAddedLessonsIntoTheDatabase() throws Exception
	{
		start("a", "b");
		send("add", "a");
		send("add", "b");
		idle();

		for (String id : new String[] { "a", "b" })
		{
			LiveVod vod = row(id);
			// Each download must be finished, and its local file must hold exactly the bytes of
			// the served recording.
			assertEquals(FINISH, vod.status);
			assertArrayEquals(Files.readAllBytes(server.getRoot().toPath().resolve(id)),
					Files.readAllBytes(new File(vod.localPath).toPath()));
		}
		List<VodDownEntity> list = lastList();
		assertEquals(2, list.size());
		for (VodDownEntity entity : list)
		{
			assertEquals(FINISH, entity.getnStatus + "");
			// The downloader sets 100 percent when a read reports end of stream, just before it
			// ends the download as FINISH.
			assertEquals(100, entity.getnPercent);
		}
	}

	@Test
	public void stopsBeginsDeletesAndNotifiesTheList()
	{
		start("a");
		send("add", "a");
		untilAStarts();
		send("stop", "a");
		idle();
		assertEquals(STOP, row("a").status);

		// Clearing earlier broadcasts makes lastList() see only the list sent in answer to
		// notifylist.service.
		shadowOf(app).clearBroadcastIntents();
		send("notifylist.service", null);
		idle();
		assertEquals(STOP, lastList().get(0).getnStatus + "");

		// begin is expected to restart the stopped lesson, and idle() then runs it through to
		// FINISH.
		send("begin", "a");
		idle();
		assertEquals(FINISH, row("a").status);

		// delete takes a list of ids in the vodlist extra instead of a single vodId; afterwards
		// the broadcast list is empty and the file is gone, while the row still holds its
		// localPath.
		send(new Intent("com.solvito.kuaijizc.tiku.live.vod.delete")
				.putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("a"))));
		idle();
		assertEquals(0, lastList().size());
		assertFalse(new File(row("a").localPath).exists());
	}

	@Test
	public void theNextServiceFinishesLessonsLeftStartedOrWaiting()
	{
		ServiceController<LiveDownloadService> first = start("a", "b");
		send("add", "a");
		send("add", "b");
		untilAStarts();
		// The first service is destroyed while a is started and b is waiting; a fresh service,
		// given no new rows or commands, must still bring both lessons to FINISH.
		first.destroy();

		start();
		idle();
		assertEquals(FINISH, row("a").status);
		assertEquals(FINISH, row("b").status);
	}

	@Test
	public void showsTheMistakesThatTheDownloaderReports()
	{
		start("a");
		// In VodDownLoader.download, a null id returns 5 and an id with no served file returns 4.
		// Adding a twice before idling returns 1 the second time, because a is already waiting;
		// the test expects a distinct toast for each of these codes.
		send("add", null);
		idle();
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "missing");
		idle();
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		send("add", "a");
		send("add", "a");
		idle();
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
	}
}
