/*
 * Stand-in for the live-lesson vendor's VOD download SDK and its server, which can't be had here.
 * The server is the folder named by the system property "vod.server.dir", the recording of a
 * lesson being the file named by its id. One download runs at a time, copied a chunk per message
 * on the main looper; the list is kept in a record in the download folder, so that it outlives
 * release().
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader
{
	public interface OnDownloadListener
	{
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downloadId, int curPos);

		void onDLStop(String downLoadId);

		void onDLFinish(String downloadId, String path);

		void onDLError(String downLoadId, int errorCode);
	}

	private static final int CHUNK = 1024;

	private final File folder;
	private final File record;
	private final List<VodDownLoadEntity> list;
	private final LinkedList<String> waiting = new LinkedList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final byte[] buffer = new byte[CHUNK];
	private final Runnable step = new Runnable()
	{
		@Override
		public void run()
		{
			step();
		}
	};
	private OnDownloadListener listener;
	private boolean autoDownloadNext;
	private VodDownLoadEntity current;
	private InputStream in;
	private OutputStream out;
	private long copied;

	private VodDownLoader(Context context, OnDownloadListener listener, String folder)
	{
		this.listener = listener;
		this.folder = folder != null ? new File(folder) : new File(context.getFilesDir(), "vod");
		record = new File(this.folder, ".record");
		list = readRecord();
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener,
			String folder)
	{
		return new VodDownLoader(context, listener, folder);
	}

	public void setAutoDownloadNext(boolean autoDownloadNext)
	{
		this.autoDownloadNext = autoDownloadNext;
	}

	public List<VodDownLoadEntity> getDownloadList()
	{
		return list;
	}

	/**
	 * 0: queued; 1: already waiting or downloading; 3: the download folder can't be made; 4: the
	 * server has no such recording; 5: no id.
	 */
	public int download(String id)
	{
		if (id == null || id.length() == 0)
			return 5;
		File recording = recording(id);
		if (!recording.isFile())
			return 4;
		if (waiting.contains(id) || isCurrent(id))
			return 1;
		if (!folder.isDirectory() && !folder.mkdirs())
			return 3;
		VodDownLoadEntity entity = find(id);
		if (entity == null)
		{
			entity = new VodDownLoadEntity(id, recording.getName(),
					recording.getParentFile().getName());
			list.add(entity);
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		waiting.add(id);
		if (current == null)
			schedule();
		return 0;
	}

	public void stop(String id)
	{
		if (isCurrent(id))
			end(VodDownLoadStatus.STOP);
		else if (waiting.remove(id))
			find(id).nStatus = VodDownLoadStatus.STOP.getStatus();
		else
			return;
		listener.onDLStop(id);
	}

	/** Removes the entries and their downloaded files. */
	public void delete(List<String> ids)
	{
		for (String id : ids)
		{
			if (isCurrent(id))
				end(VodDownLoadStatus.STOP);
			waiting.remove(id);
			list.remove(find(id));
			new File(folder, id).delete();
		}
	}

	/**
	 * Stops the work and drops the listener. Entries keep their status, so that the next instance
	 * resumes those left waiting or started.
	 */
	public void release()
	{
		handler.removeCallbacks(step);
		close();
		listener = null;
		try
		{
			ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(record));
			stream.writeObject(list);
			stream.close();
		}
		catch (IOException e)
		{
			Log.w("VodDownLoader", "list not kept", e);
		}
	}

	@SuppressWarnings("unchecked")
	private List<VodDownLoadEntity> readRecord()
	{
		try
		{
			ObjectInputStream stream = new ObjectInputStream(new FileInputStream(record));
			try
			{
				return (List<VodDownLoadEntity>) stream.readObject();
			}
			finally
			{
				stream.close();
			}
		}
		catch (Exception e)
		{
			return new ArrayList<VodDownLoadEntity>();
		}
	}

	private File recording(String id)
	{
		return new File(System.getProperty("vod.server.dir"), id);
	}

	private VodDownLoadEntity find(String id)
	{
		for (VodDownLoadEntity entity : list)
			if (entity.downLoadId.equals(id))
				return entity;
		return null;
	}

	private boolean isCurrent(String id)
	{
		return current != null && current.downLoadId.equals(id);
	}

	private void schedule()
	{
		handler.removeCallbacks(step);
		handler.post(step);
	}

	/** Begins the next waiting download, or copies one chunk of the current one. */
	private void step()
	{
		if (current == null)
		{
			String id = waiting.poll();
			if (id != null)
				begin(find(id));
			return;
		}
		String id = current.downLoadId;
		try
		{
			int n = in.read(buffer);
			if (n < 0)
			{
				current.nPercent = 100;
				end(VodDownLoadStatus.FINISH);
				listener.onDLFinish(id, new File(folder, id).getAbsolutePath());
				return;
			}
			out.write(buffer, 0, n);
			copied += n;
			current.nPercent = (int) (copied * 100 / current.nLength);
			listener.onDLPosition(id, current.nPercent);
			schedule();
		}
		catch (IOException e)
		{
			end(VodDownLoadStatus.FAILED);
			listener.onDLError(id, 3);
		}
	}

	private void begin(VodDownLoadEntity entity)
	{
		String id = entity.downLoadId;
		current = entity;
		entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
		entity.nPercent = 0;
		listener.onDLPrepare(id);
		File recording = recording(id);
		try
		{
			in = new FileInputStream(recording);
			out = new FileOutputStream(new File(folder, id));
		}
		catch (IOException e)
		{
			end(VodDownLoadStatus.FAILED);
			listener.onDLError(id, recording.isFile() ? 3 : 4);
			return;
		}
		entity.nLength = recording.length();
		copied = 0;
		entity.nStatus = VodDownLoadStatus.START.getStatus();
		listener.onDLStart(id);
		schedule();
	}

	/** Ends the current download with that status, then goes on to the next where it should. */
	private void end(VodDownLoadStatus status)
	{
		close();
		current.nStatus = status.getStatus();
		current = null;
		if (autoDownloadNext)
			schedule();
	}

	private void close()
	{
		try
		{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		catch (IOException e)
		{
			Log.w("VodDownLoader", "close", e);
		}
		in = null;
		out = null;
	}
}
