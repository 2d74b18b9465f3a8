/*
 * Runs recorded-video downloads in the background through a VodDownLoader and keeps each
 * download's status in the local database. Other parts of the app drive it with
 * permission-protected broadcasts that add, delete, start or stop downloads or ask for the list.
 * Each of these requests, and each downloader callback, ends in notifyData, which broadcasts a
 * snapshot of the whole download queue. The downloader callbacks look up the database row by
 * download id, change its status and write it back. On creation the service resumes queued
 * downloads left in a running, waiting or denied state.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener
{
	private static final String TAG = "DownloadService";

	private LiveReceiver receiver;
	private IntentFilter filter;
	private VodDownLoader mVodDownLoader;
	private DatabaseUtil baseUtil;
	private String currentVodId;
	private static final int DURTIME = 2000;
	private static int index = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// The service passes itself as the download listener, so the onDL callbacks below are
		// delivered here.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		// With auto-next on, the downloader moves on to the next queued item after one ends.
		mVodDownLoader.setAutoDownloadNext(true);
		List<VodDownLoadEntity> downList = mVodDownLoader.getDownloadList();
		// Entries in START, BEGIN, WAIT or DENY status are restarted; entries in any other status
		// are left as they are.
		for (int i = 0; i < downList.size(); i++)
		{
			if (downList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus())
				mVodDownLoader.download(downList.get(i).getDownLoadId());
		}
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.kuaijizc.tiku.live.vod.add");
		filter.addAction("com.solvito.kuaijizc.tiku.live.vod.delete");
		filter.addAction("com.solvito.kuaijizc.tiku.live.vod.begin");
		filter.addAction("com.solvito.kuaijizc.tiku.live.vod.stop");
		filter.addAction("com.solvito.kuaijizc.tiku.live.vod.notifylist.service");
		// Only senders holding "com.solvito.custom.permission" reach the receiver. With a null
		// handler, onReceive runs on the main thread.
		registerReceiver(receiver, filter,
				"com.solvito.custom.permission", null);

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDLFinish(String downloadId, String path)
	{
		// The row is fetched, changed and saved whole, so the finished status and the local file
		// path are stored in one update.
		LiveVod vodBean = baseUtil.queryByVodId(downloadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		// add path
		vodBean.localPath = path;
		baseUtil.UpdateVodId(vodBean, downloadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
				+ ", localPath= " + path);
	}

	@Override
	public void onDLPosition(String downloadId, int curPos)
	{
		// Each progress tick rebroadcasts the full list rather than the single position, so
		// listeners read the new percentage from the snapshot.
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId)
	{
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);

		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// This status is a string literal rather than a VodDownLoadStatus value, and the row keeps
		// it until onDLStart overwrites it.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId)
	{
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId)
	{
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is empty is left untouched, and no list broadcast is sent for it.
		if (!"".equals(vodBean.status))
		{
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode)
	{
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy()
	{
		// The receiver is removed before the downloader is released and nulled, so no later
		// broadcast reaches a released mVodDownLoader.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	private void download(String downloadId)
	{
		mVodDownLoader.setAutoDownloadNext(true);
		// Locking the service object serializes downloader calls made through this method; the
		// receiver's other branches and the callbacks do not take this lock.
		synchronized (LiveDownloadService.this)
		{

			int ret = mVodDownLoader.download(downloadId);
			// Each listed return code shows a short Chinese toast saying why the request was
			// refused, and any other code shows nothing.
			switch (ret)
			{
				case 3:
					Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME)
							.show();
					break;

				case 6:
					Toast.makeText(LiveDownloadService.this, "下载地址为空",
							DURTIME).show();
					break;

				case 1:
					Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中",
							DURTIME).show();
					break;

				case 5:
					Toast.makeText(LiveDownloadService.this, "传入参数为空",
							DURTIME).show();
					break;

				case 4:
					Toast.makeText(LiveDownloadService.this, "目标不存在",
							DURTIME).show();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * 1：删除列表页 2：列表页开始按钮 3：列表页暂停按钮 4：启动service
	 */
	private void notifyData(int flag)
	{
		// flag only changes logging: with 5, the queue size and every nickname are also logged
		// before the snapshot is built.
		List<VodDownLoadEntity> downloadList = mVodDownLoader
				.getDownloadList();
		List<VodDownEntity> vodDownEntityList = new ArrayList<VodDownEntity>();
		if (flag == 5)
		{
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++)
			{
				Log.e("LiveLoadDownload",
						"downloadList : " + downloadList.get(i).getNickName());
			}

		}
		for (int i = 0; i < downloadList.size(); i++)
		{
			// Each downloader entity is copied field by field into a VodDownEntity so the list can
			// travel as a Serializable intent extra.
			VodDownEntity vodDownEntity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : "
					+ downloadList.get(i).getNickName());
			vodDownEntity.getnStatus = downloadList.get(i).getnStatus();
			vodDownEntity.getVodSubject = downloadList.get(i).getVodSubject();
			vodDownEntity.getnPercent = downloadList.get(i).getnPercent();
			vodDownEntity.getDownloadId = downloadList.get(i).getDownLoadId();
			vodDownEntity.getnLength = downloadList.get(i).getnLength();
			vodDownEntityList.add(vodDownEntity);
		}
		Intent intent = new Intent("com.solvito.kuaijizc.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable) vodDownEntityList);
		// The "flag" extra is always 0, whatever flag was passed in. "index" grows by one with
		// each broadcast, and because it is static it keeps counting across service instances in
		// the same process.
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);

	}

	protected class LiveReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if ("com.solvito.kuaijizc.tiku.live.vod.add".equals(action))
			{
				String downloadId = intent.getStringExtra("vodId");
				// Adds go through download(), which shows a toast for a refused id; the begin
				// action below calls the downloader directly with no such feedback.
				download(downloadId);
			}
			else if ("com.solvito.kuaijizc.tiku.live.vod.delete".equals(action))
			{
				// All ids in the "vodlist" extra are deleted in one call before the refreshed list
				// is sent.
				mVodDownLoader.delete(intent
						.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}
			else if ("com.solvito.kuaijizc.tiku.live.vod.begin".equals(action))
			{
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}
			else if ("com.solvito.kuaijizc.tiku.live.vod.stop".equals(action))
			{
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}
			else if ("com.solvito.kuaijizc.tiku.live.vod.notifylist.service".equals(action))
			{
				notifyData(4);
			}
		}
	}
}
