package com.E.L.I.lab.dev3939.andapps011;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one, on a worker
 * thread. It is started as a foreground service. Its broadcasts carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps011.extra.";
	private static final String ACTION_SET_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.broadcast.";
	
	/**
	 * Set when the service is destroyed; an update still running then reports CANCELLED instead
	 * of saving.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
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
		startForeground(R.id.audio_cache_updater_notification,AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent,flags,startId);
	}
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
	/**
	 * The file's map is the one registered under its name, else the one read from the file, else
	 * a new one. KEY is marked downloaded at PATH and the map is written to the file.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA+"AUDIO_CACHE_FILENAME");
		String uri = intent.getStringExtra(EXTRA+"KEY");
		String path = intent.getStringExtra(EXTRA+"PATH");
		try
		{
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.readFile(this,filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(uri,path);
			map.setCached(uri,true);
			map.setStatus(uri,CacheItem.CacheState.DOWNLOADED);
			if (cancelled)
			{
				broadcast("CANCELLED",intent);
				return;
			}
			AudioCacheSaver.writeFile(this,filename,map);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			broadcast("ERROR",intent);
			return;
		}
		broadcast("SAVED",intent);
	}
	
	private void broadcast(String name, Intent request)
	{
		Intent intent = new Intent(BROADCAST+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		broadcastManager.sendBroadcast(intent);
	}
}
