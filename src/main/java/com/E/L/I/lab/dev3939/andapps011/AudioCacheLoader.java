package com.E.L.I.lab.dev3939.andapps011;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME on a worker thread and registers its map with
 * AudioCacheService under that name. MERGE_AND_DELETE is only handed back in the broadcast.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps011.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.E.L.I.lab.dev3939.andapps011.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.";
	
	/**
	 * Reads the private file filename; FileNotFoundException when there is none.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException
	{
		DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try
		{
			return AudioCacheMap.read(stream);
		}
		finally
		{
			stream.close();
		}
	}
	
	/**
	 * Set when the service is destroyed; a load still running then reports CANCELLED and
	 * registers nothing.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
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
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
		AudioCacheMap map;
		try
		{
			map = readFile(this,filename);
		}
		catch (FileNotFoundException e)
		{
			broadcast("FILE_NOT_FOUND",filename,mergeAndDelete);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			broadcast("ERROR",filename,mergeAndDelete);
			return;
		}
		if (cancelled)
		{
			broadcast("CANCELLED",filename,mergeAndDelete);
			return;
		}
		AudioCacheService.registerCacheMap(filename,map);
		broadcast("LOADED",filename,mergeAndDelete);
	}
	
	private void broadcast(String name, String filename, boolean mergeAndDelete)
	{
		Intent intent = new Intent(BROADCAST+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE,mergeAndDelete);
		broadcastManager.sendBroadcast(intent);
	}
}
