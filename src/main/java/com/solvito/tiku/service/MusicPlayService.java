/*
 * Plays one audio file or stream at a time in a background service and reports progress by
 * broadcast. Control arrives as permission-protected broadcasts to play, pause, stop, seek or stop
 * the service; the receiver stores the current path and the "fromanaly" start offset in fields
 * that play and seekTo read. A worker thread broadcasts the playback position once a second while
 * the player is playing, and otherwise waits on its own monitor. That is why play, seekTo,
 * onPrepared and onDestroy notify it after changing state. MediaPlayer listeners broadcast the
 * play state, total duration and buffering percentage.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

/**
 * 该播放引擎的实现并非按照MVC模式 由于所有的播放都在该类中实现 当前播放路径和播放状态皆在该事件处理类中维护
 */

public class MusicPlayService extends Service
{

	private MediaPlayer player;
	private InnerReceiver receiver;

	// 缓存当播放过程中的缓冲百分比
	private int currentPercent = 0;
	/**
	 * An empty path makes play reset the player and return before loading anything or waking the
	 * worker.
	 */
	private String currentPath = "";
	private int totalDuration = 0;

	// 线程负责当播放中每秒发送一次广播
	private Thread workThread;
	private boolean needUpdate;
	/**
	 * Cleared only in onDestroy, where it ends the worker's outer loop.
	 */
	private boolean isLooper;

	public void play(boolean newMedia)
	{
		// A paused player with the same media is simply resumed; every other case reloads from
		// currentPath.
		if (isPause && !newMedia)
		{
			player.start();
		}
		else
		{
			try
			{
				// reset returns the player to its idle state, which setDataSource requires.
				player.reset();
				if (currentPath.equals(""))
					return;
				
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// 如果直接调用prepared那会阻塞执行
				if (currentPath.contains("http:"))
				{
					player.prepareAsync();
				}
				else
				{
					// Local files are prepared on the calling thread and started right away.
					player.prepare();
					player.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		isPause = false;
		// The worker waits on its own Thread object, so notifying workThread wakes it to resume
		// sending progress.
		synchronized (workThread)
		{
			try
			{
				workThread.notify();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void pause()
	{
		if (player.isPlaying())
		{
			player.pause();
			isPause = true;
		}
	}

	public void stop()
	{
		player.stop();
		isPause = false;
	}

	private boolean isPause;

	public void seekTo(int position)
	{
		int max = this.totalDuration;
		// Worked example: a 200000 ms track buffered to 50% gives bufferedPosition 100000. For a
		// path containing "http", a seek to 120000 is then ignored, while a local file accepts any
		// position below 200000.
		int bufferedPosition = max * this.currentPercent / 100;
		boolean onlinePlay = currentPath.contains("http");
		boolean newPlay = true;
		// In "fromanaly" mode the limits shift by the start offset: with totalDuration 200000 and
		// startMills 30000, max becomes 230000 and a 50% buffer allows seeks up to 115000.
		max = isFromAnaly ? max + startMills : max;
		bufferedPosition = isFromAnaly ? (max * currentPercent / 100) : bufferedPosition;
		// online playback may only seek within the buffered part
		int limit = onlinePlay ? bufferedPosition : max;
		if (position < 0 || position >= max || position >= limit)
		{
			newPlay = false;
		}

		// 如果seek的位置有音频文件
		if (newPlay)
		{
			player.seekTo(position);
			// Seeking from a paused state also resumes playback and wakes the progress worker.
			if (isPause)
			{
				player.start();
				isPause = false;
				synchronized (workThread)
				{
					try
					{
						workThread.notify();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		isPause = false;
		player = new MediaPlayer();
		 player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		 @Override
		 public void onCompletion(MediaPlayer player)
		 {
			Intent intent = new Intent("com.solvito.kuaijizc.tiku.action.PLAY_STATE");
			intent.putExtra("playState", 4);
			sendBroadcast(intent);
		 }
		 });
		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer player, int what, int extra)
			{
				// Returning false tells MediaPlayer the error was not handled, so it goes on to
				// call the completion listener.
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer player)
			{
				// In "fromanaly" mode playback starts at startMills and the duration supplied by
				// the intent is kept. Otherwise the player's own duration is stored and sent with
				// the playState broadcast.
				if (isFromAnaly)
					MusicPlayService.this.player.seekTo(startMills);
				else totalDuration = MusicPlayService.this.player.getDuration();
				KaoBaPlayManager.pause();
				MusicPlayService.this.player.start();
				synchronized (workThread)
				{
					try
					{
						workThread.notify();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.kuaijizc.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly)intent.putExtra("playduration", totalDuration);
				sendBroadcast(intent);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
		{
			@Override
			public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
			{
				// The percentage is kept for seekTo's buffered limit as well as being broadcast.
				currentPercent = percent;
				Intent intent = new Intent("com.solvito.kuaijizc.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);

			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread()
		{
			@Override
			public void run()
			{
				while (isLooper)
				{
					// isPlaying is checked before each broadcast, so after a pause, stop or
					// completion this loop ends within a second and the worker reaches the wait
					// below.
					while (needUpdate && player.isPlaying())
					{
						Intent intent = new Intent("com.solvito.kuaijizc.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try
						{
							sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					// Here this is the worker Thread itself, the same object that the other
					// methods synchronize on and notify.
					synchronized (this)
					{
						try
						{
							// Waits only while there is nothing to report: a notify from play or onDestroy
							// may have come before the worker got here.
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.kuaijizc.tiku.action.PAUSE");
		filter.addAction("com.solvito.kuaijizc.tiku.action.STOP");
		filter.addAction("com.solvito.kuaijizc.tiku.action.PLAY");
		filter.addAction("com.solvito.kuaijizc.tiku.action.SEEKTO");
		filter.addAction("com.solvito.kuaijizc.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.kuaijizc.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.kuaijizc.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter,
				"com.solvito.custom.permission", null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Both flags are cleared before the notify, so the woken worker leaves both loops instead
		// of waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread)
		{
			try
			{
				workThread.notify();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The worker must be gone before the player it reads is released.
		workThread.interrupt();
		try
		{
			workThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		player.release();
		unregisterReceiver(receiver);
	}

	private boolean isFromAnaly = false;
	private int startMills = 0;
	private class InnerReceiver extends BroadcastReceiver
	{
		@Override
		// 如果当前播放的文件地址是一样那不需要reset播放器
		public void onReceive(Context context, Intent intent)
		{
			String actionStr = intent.getAction();
			if ("com.solvito.kuaijizc.tiku.action.PLAY".equals(actionStr))
			{

				// Without the "newmedia" extra the request counts as new media, so the player is
				// reset and the path is read again.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia)
					player.reset();
				if (newMedia)
				{
					currentPath = intent.getStringExtra("newmediapath");
					// isFromAnaly is reset on every new-media request, so a plain play clears an
					// earlier offset mode. Only in that mode are the duration and start offset
					// read from the intent.
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly)
					{
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);
			}
			else if ("com.solvito.kuaijizc.tiku.action.PAUSE".equals(actionStr))
			{
				pause();
			}
			else if ("com.solvito.kuaijizc.tiku.action.STOP".equals(actionStr))
			{
				stop();
			}
			else if ("com.solvito.kuaijizc.tiku.action.SEEKTO".equals(actionStr))
			{
				int position = intent.getIntExtra("currentProgress", 0);
				seekTo(position);
			}
			else if ("com.solvito.kuaijizc.tiku.action.PLAY_STOP_SERVICE".equals(actionStr))
			{
				// needUpdate is cleared before stopSelf, so the progress loop stops broadcasting
				// even before onDestroy runs.
				needUpdate = false;
				stopSelf();
			}

		}

	}
}
