/*
 * Exercises the lesson audio service through its broadcast commands (PLAY, PAUSE, SEEKTO, STOP and
 * PLAY_STOP_SERVICE). A receiver records each PLAY_STATE, PLAY_UPDATE_PROGRESS and
 * CURRENT_MUSIC_CHANGED report that comes back. ShadowMediaPlayer is given a 60-second local file
 * and a 200-second online one, and its create listener hands the test the MediaPlayer that the
 * service makes. send() idles the main looper after each broadcast, so the command has been
 * handled before any assert. Progress comes from a worker thread, so nextProgress() sleeps in real
 * time while idling the looper.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest
{
	private static final String ACTION = "com.solvito.kuaijizc.tiku.action.";
	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String ONLINE = "http://localhost/lesson.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> reports = new ArrayList<Intent>();
	private MediaPlayer player;
	private ServiceController<MusicPlayService> service;

	@Before
	public void startService()
	{
		// MediaInfo takes the duration and the preparation delay in milliseconds: the local lesson
		// lasts 60000 ms and prepares at once, while the online one lasts 200000 ms and takes 500
		// ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONLINE), new ShadowMediaPlayer.MediaInfo(200000, 500));
		// Keeps only the latest player created, so the tests always look at the MediaPlayer the
		// service made most recently.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		IntentFilter filter = new IntentFilter();
		for (String report : new String[] { "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED" })
			filter.addAction(ACTION + report);
		// Collects the reports in arrival order, which both lastReport() and nextProgress() rely
		// on.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				reports.add(intent);
			}
		}, filter);
		service = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void stopService()
	{
		// The field is null when a test has already destroyed the service itself, which keeps it
		// from being destroyed twice.
		if (service != null)
			service.destroy();
	}

	private void send(Intent intent)
	{
		app.sendBroadcast(intent, "com.solvito.custom.permission");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path)
	{
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
	}

	private void seekTo(int position)
	{
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", position));
	}

	/** Waits for the service's worker thread to report the position once more. */
	private int nextProgress() throws InterruptedException
	{
		// Only reports that arrive after the starting count are searched, so an older progress is
		// never returned; 150 rounds of 20 ms give the worker about three seconds.
		int before = reports.size();
		for (int i = 0; i < 150; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			for (int r = before; r < reports.size(); r++)
				if (reports.get(r).getAction().equals(ACTION + "PLAY_UPDATE_PROGRESS"))
					return reports.get(r).getIntExtra("currentProgress", -1);
		}
		throw new AssertionError("no progress was reported");
	}

	private Intent lastReport(String action)
	{
		// Scans from the newest report backwards and returns the latest intent with that action.
		for (int i = reports.size() - 1; i >= 0; i--)
			if (reports.get(i).getAction().equals(ACTION + action))
				return reports.get(i);
		throw new AssertionError("no " + action + " was reported");
	}

	@Test
	public void playsALocalLessonAndReportsItsProgress() throws Exception
	{
		play(LOCAL);
		// A local file has no preparation delay, so it is expected to be playing as soon as the
		// PLAY has been handled.
		assertTrue(player.isPlaying());
		int first = nextProgress();
		// Advancing the shadow clock by one second moves the player's position, so the next report
		// must be larger.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(nextProgress() > first);
	}

	@Test
	public void endsItsProgressThreadWhenDestroyedWhilePlaying() throws Exception
	{
		play(LOCAL);
		nextProgress();
		// The service's workThread field is captured before destroy, and the thread is expected to
		// end within the 3-second join; clearing service keeps the @After from destroying it
		// again.
		Thread worker = ReflectionHelpers.getField(service.get(), "workThread");
		service.destroy();
		service = null;
		worker.join(3000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void playsAnOnlineLessonOncePreparedAndReportsBufferingAndCompletion()
	{
		play(ONLINE);
		// The online lesson needs 500 ms to prepare, so it can't be playing right after PLAY;
		// advancing 500 ms lets preparation finish.
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		// Once playback starts, the test expects playState 1 and the full 200000 ms duration.
		assertEquals(1, lastReport("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(200000, lastReport("PLAY_STATE").getIntExtra("playduration", 0));

		// ShadowMediaPlayer has no buffering of its own: the test reports it as the device would.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
				.onBufferingUpdate(player, 40);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, lastReport("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));

		// With 40 percent buffered, which is 80000 of the 200000 ms, a seek to 100000 is expected
		// to leave the position unchanged, while a seek to 50000 is applied.
		int position = player.getCurrentPosition();
		seekTo(100000);
		assertEquals(position, player.getCurrentPosition());
		seekTo(50000);
		assertEquals(50000, player.getCurrentPosition());

		// From 50000 ms, another 150 seconds carries the 200-second lesson to its end, after which
		// playState 4 is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
		assertEquals(4, lastReport("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void pausesResumesSeeksStopsAndStopsTheService()
	{
		play(LOCAL);
		send(new Intent(ACTION + "PAUSE"));
		assertFalse(player.isPlaying());
		// PLAY with newmedia false and no path is expected to resume the paused player.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());

		send(new Intent(ACTION + "PAUSE"));
		// A seek while paused is expected to move to 30000 and also to set the player playing
		// again.
		seekTo(30000);
		assertEquals(30000, player.getCurrentPosition());
		assertTrue(player.isPlaying());

		send(new Intent(ACTION + "STOP"));
		assertFalse(player.isPlaying());
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		// PLAY_STOP_SERVICE is expected to make the service call stopSelf, which the shadow
		// records.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void startsALessonFromTheAnalysisAtItsStart()
	{
		// When the PLAY comes from the analysis, playstartmills 20000 is expected to become the
		// start position, and the PLAY_STATE report is expected to carry no playduration extra.
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", ONLINE).putExtra("fromanaly", true)
				.putExtra("playduration", 30000).putExtra("playstartmills", 20000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals(20000, player.getCurrentPosition());
		assertEquals(1, lastReport("PLAY_STATE").getIntExtra("playState", 0));
		assertFalse(lastReport("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void ignoresASeekPastTheEndAndAnEmptyPath()
	{
		play(LOCAL);
		int position = player.getCurrentPosition();
		// 60000 is the local lesson's full length, and a seek there is expected to leave the
		// position where it was.
		seekTo(60000);
		assertEquals(position, player.getCurrentPosition());

		// A PLAY with an empty path is expected to leave the latest player not playing.
		play("");
		assertFalse(player.isPlaying());
	}
}
