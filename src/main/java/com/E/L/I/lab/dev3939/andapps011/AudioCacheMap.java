package com.E.L.I.lab.dev3939.andapps011;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. Every access is synchronized, so the
 * saver and updater may write a map from their worker threads while the service changes it.
 * Listeners are called outside the lock.
 */
public class AudioCacheMap
{
	public interface MapDeleteListener
	{
		void onFileDeleted(String uri, String path, boolean success);
	}
	
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	private final Map<String,CacheItem> items = new HashMap<>();
	public StatusListener statusListener;
	public MapDeleteListener deleteListener;
	
	public AudioCacheMap(MapDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}
	
	/**
	 * Takes the other map's entries; the other map is the newer one, so its entry wins, except
	 * that an entry of this map whose file is cached is kept over one that is not. Where both
	 * entries hold a cached file at different paths, this map's file is deleted and
	 * deleteListener is told the result.
	 */
	public void merge(AudioCacheMap other)
	{
		if (other == null || other == this) return;
		Map<String,CacheItem> otherItems;
		synchronized (other)
		{
			otherItems = new HashMap<>(other.items);
		}
		final List<String[]> deletions = new ArrayList<>();
		synchronized (this)
		{
			for (Map.Entry<String,CacheItem> entry : otherItems.entrySet())
			{
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				if (mine != null && mine.downloaded)
				{
					if (!theirs.downloaded) continue;
					if (mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName))
						deletions.add(new String[] { entry.getKey(), mine.fileName });
				}
				items.put(entry.getKey(),theirs);
			}
		}
		for (String[] deletion : deletions)
		{
			final String uri = deletion[0];
			final String path = deletion[1];
			if (!new File(path).exists()) continue;
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onDeleted(boolean success)
				{
					if (deleteListener != null)
						deleteListener.onFileDeleted(uri,path,success);
				}
			}).execute(path);
		}
	}
	
	public synchronized boolean hasEntry(String uri)
	{
		return items.containsKey(uri);
	}
	/**
	 * The entry itself, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}
	public synchronized CacheItem.CacheState getState(String uri)
	{
		return getItem(uri).state;
	}
	public synchronized boolean isCached(String uri)
	{
		return getItem(uri).downloaded;
	}
	public synchronized void setCached(String uri, boolean cached)
	{
		obtainItem(uri).downloaded = cached;
	}
	public synchronized String getFilePath(String uri)
	{
		return getItem(uri).fileName;
	}
	public synchronized void setPath(String uri, String path)
	{
		obtainItem(uri).fileName = path;
	}
	/**
	 * A path inside the cache folder whose file name is the URI's last path segment (characters
	 * other than letters, digits, '.', '_' and '-' become '_') after the URI's hash, so tracks
	 * of the same name from different places do not share a file.
	 */
	public String createFilePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		String fileName = Integer.toHexString(uri.hashCode());
		if (name != null && name.length() > 0)
			fileName += "_" + name.replaceAll("[^A-Za-z0-9._-]","_");
		return getCacheFolder() + "/" + fileName;
	}
	/**
	 * The app's folder on external storage; no Context is at hand, so it is built from the
	 * package name.
	 */
	public String getCacheFolder()
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/com.E.L.I.lab.dev3939.andapps011/files/audio_cache";
	}
	/**
	 * Creates the entry if needed and tells statusListener.
	 */
	public void setStatus(String uri, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			obtainItem(uri).state = state;
		}
		StatusListener listener = statusListener;
		if (listener != null)
			listener.setStatus(uri,state);
	}
	/**
	 * Stores the playback position of an existing entry; a URI without an entry is left alone.
	 */
	public synchronized void setProgress(String uri, int progress)
	{
		CacheItem item = items.get(uri);
		if (item != null)
			item.progress = progress;
	}
	
	private CacheItem obtainItem(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri,item);
		}
		return item;
	}
	
	/**
	 * Writes the entries as JSON text in UTF-8, preceded by its length in bytes.
	 */
	public void write(DataOutputStream stream) throws IOException
	{
		JSONArray array = new JSONArray();
		String text;
		try
		{
			synchronized (this)
			{
				for (Map.Entry<String,CacheItem> entry : items.entrySet())
				{
					CacheItem item = entry.getValue();
					JSONObject object = new JSONObject();
					object.put("uri",entry.getKey());
					object.put("fileName",item.fileName);
					object.put("downloaded",item.downloaded);
					object.put("state",item.state.name());
					object.put("progress",item.progress);
					array.put(object);
				}
			}
			text = new JSONObject().put("items",array).toString();
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		byte[] bytes = text.getBytes("UTF-8");
		stream.writeInt(bytes.length);
		stream.write(bytes);
	}
	/**
	 * Reads what write wrote into a new map without listeners.
	 */
	public static AudioCacheMap read(DataInputStream stream) throws IOException
	{
		byte[] bytes = new byte[stream.readInt()];
		stream.readFully(bytes);
		AudioCacheMap map = new AudioCacheMap(null);
		try
		{
			JSONArray array = new JSONObject(new String(bytes,"UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = object.getString("fileName");
				item.downloaded = object.getBoolean("downloaded");
				item.state = CacheItem.CacheState.valueOf(object.getString("state"));
				item.progress = object.getInt("progress");
				map.items.put(object.getString("uri"),item);
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}
}
