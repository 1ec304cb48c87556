package com.E.L.I.lab.dev3939.andapps011;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI to one path per request, one request at a time on a worker thread. Each
 * broadcast carries the request's extras. The body is written to path + ".part" and renamed when
 * complete, so a file at the path is always a whole download.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps011.extra.";
	private static final String BROADCAST = "com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps011.FileDownloader.action.CANCEL";
	/**
	 * PROGRESS is sent at most this often.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;
	
	/**
	 * For each URI, the TIMESTAMP of its latest CANCEL. A request of that URI whose own TIMESTAMP
	 * is not later is cancelled, whether it is running or still queued.
	 */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkChecker.init(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Runs on the main thread, so a CANCEL reaches a download that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA+"FROM_URI");
			if (uri != null)
				cancelTimes.put(uri,intent.getLongExtra(EXTRA+"TIMESTAMP",System.currentTimeMillis()));
		}
		// CANCEL is still queued, where onHandleIntent ignores it, so the service stops as usual.
		return super.onStartCommand(intent,flags,startId);
	}
	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
		String uri = request.getStringExtra(EXTRA+"FROM_URI");
		String path = request.getStringExtra(EXTRA+"TO_PATH");
		if (uri == null || path == null)
		{
			broadcast("ERROR",request);
			return;
		}
		if (isCancelled(request,uri))
		{
			broadcast("CANCELLED",request);
			return;
		}
		broadcast("DOWNLOADING",request);
		File file = new File(path);
		// Without OVERWRITE an existing file is the download.
		if (file.exists() && !request.getBooleanExtra(EXTRA+"OVERWRITE",false))
		{
			broadcast("DOWNLOADED",request);
			return;
		}
		File partFile = new File(path+".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA+"ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept",accept);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				broadcastError(request,getString(R.string.download_http_error,code,connection.getResponseMessage()));
				return;
			}
			String contentType = connection.getContentType();
			if (isUnacceptable(contentType,request.getStringArrayListExtra(EXTRA+"UNACCEPTABLE_MIME_TYPES")))
			{
				broadcastError(request,getString(R.string.download_unacceptable_type,contentType));
				return;
			}
			long totalBytes = connection.getContentLength();
			long bytes = 0;
			long lastProgressTime = 0;
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(partFile);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1)
				{
					if (isCancelled(request,uri))
					{
						output.close();
						partFile.delete();
						broadcast("CANCELLED",request);
						return;
					}
					output.write(buffer,0,count);
					bytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgressTime = now;
						broadcastProgress(request,bytes,totalBytes);
					}
				}
			}
			finally
			{
				output.close();
				input.close();
			}
			broadcastProgress(request,bytes,totalBytes);
			// With OVERWRITE the old file is replaced.
			file.delete();
			if (!partFile.renameTo(file))
			{
				partFile.delete();
				broadcastError(request,getString(R.string.download_unable_to_save,path));
				return;
			}
			broadcast("DOWNLOADED",request);
		}
		catch (IOException e)
		{
			partFile.delete();
			broadcastError(request,e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
	
	private boolean isCancelled(Intent request, String uri)
	{
		Long cancelTime = cancelTimes.get(uri);
		return cancelTime != null && request.getLongExtra(EXTRA+"TIMESTAMP",0L) <= cancelTime;
	}
	/**
	 * Compares the media type without its parameters, ignoring case.
	 */
	private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes)
	{
		if (contentType == null || unacceptableTypes == null) return false;
		String mimeType = contentType.split(";")[0].trim();
		for (String unacceptable : unacceptableTypes)
			if (mimeType.equalsIgnoreCase(unacceptable))
				return true;
		return false;
	}
	private void broadcastProgress(Intent request, long bytes, long totalBytes)
	{
		Intent intent = createBroadcast("PROGRESS",request);
		intent.putExtra(EXTRA+"PROGRESS_BYTES",bytes);
		intent.putExtra(EXTRA+"TOTAL_BYTES",totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(Intent request, String message)
	{
		Intent intent = createBroadcast("ERROR",request);
		intent.putExtra(EXTRA+"ERROR_MESSAGE",message);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcast(String name, Intent request)
	{
		broadcastManager.sendBroadcast(createBroadcast(name,request));
	}
	private static Intent createBroadcast(String name, Intent request)
	{
		Intent intent = new Intent(BROADCAST+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
