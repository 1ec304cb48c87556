package com.E.L.I.lab.dev3939.andapps011;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, on a
 * worker thread. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps011.extra.FILENAME";
	private static final String BROADCAST = "com.E.L.I.lab.dev3939.andapps011.AudioCacheSaver.broadcast.";
	
	/**
	 * The small notification a cache writer shows while it runs in the foreground, on the
	 * "audio_cache" channel that AudioCacheService creates.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context,"audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}
	/**
	 * Writes map to the private file filename.
	 */
	static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException
	{
		DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE)));
		try
		{
			map.write(stream);
		}
		finally
		{
			stream.close();
		}
	}
	
	/**
	 * Set when the service is destroyed; a save still running then reports CANCELLED instead of
	 * writing.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_saver_notification,createNotification(this));
		return super.onStartCommand(intent,flags,startId);
	}
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		if (map == null)
		{
			broadcast("ERROR",filename);
			return;
		}
		if (cancelled)
		{
			broadcast("CANCELLED",filename);
			return;
		}
		try
		{
			writeFile(this,filename,map);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			broadcast("ERROR",filename);
			return;
		}
		broadcast("SAVED",filename);
	}
	
	private void broadcast(String name, String filename)
	{
		Intent intent = new Intent(BROADCAST+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}
}
