/*
 * Keeps the current audio cache map for a chosen cache file and runs its downloads, saves and
 * loads by starting helper services with intents. It then reacts to their local broadcasts by
 * updating item states and sending its own AudioCache broadcasts. A static registry links cache
 * filenames to maps, so selecting, merging and saving a file can reach a map that outlives this
 * instance. The state shared across callbacks is currentFilename with cacheMap, the savingFilename
 * and loadingFilename guards, and activeDownloads with downloadingUris, which together decide when
 * the service leaves the foreground and saves. onCreate must register the receivers before any
 * command is handled. onDestroy unregisters them, saves if changed and detaches the map.
 */
package com.E.L.I.lab.dev3939.andapps011;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheManager query or update is passed to the current cacheMap. While cacheMap is
 * null, which it is after onDestroy, queries return CacheItem.empty(), false or "", and updates do
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * A process-wide registry from cache filename to map, created on first registration and shared
	 * by every instance. ConcurrentHashMap accepts no null keys or values, which is why a null map
	 * removes the entry instead of storing it.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Passes a finished download that was tagged with a cache file other than the current one to
	 * AudioCacheUpdater, started as a foreground service. If any of the three strings is null or
	 * empty, nothing is sent.
	 */
	private static void startUpdater(AudioCacheService service, String cacheFilename, String downloadedUri, String downloadedPath, Intent downloadIntent)
	{
		if (cacheFilename == null || cacheFilename.isEmpty()) return;
		if (downloadedUri == null || downloadedUri.isEmpty()) return;
		if (downloadedPath == null || downloadedPath.isEmpty()) return;
		
		Intent updaterIntent = new Intent("com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.action.SET_DOWNLOADED",null,service.getApplicationContext(),AudioCacheUpdater.class);
		// All extras of the original download broadcast are copied first. The three explicit
		// extras below are put after them, so they overwrite any same-named keys.
		if (downloadIntent != null)
			updaterIntent.putExtras(downloadIntent.getExtras());
		updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUDIO_CACHE_FILENAME",cacheFilename);
		updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.KEY",downloadedUri);
		updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.PATH",downloadedPath);
		ContextCompat.startForegroundService(service,updaterIntent);
	}
	
	/**
	 * A null map unregisters the filename. A null or empty filename is ignored. Registering a
	 * second map under the same name replaces the first.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() < 1) return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (cacheMap != null)
			cacheMaps.put(filename,cacheMap);
		else cacheMaps.remove(filename);
	}
	/**
	 * Reads the flag that markNotFound writes, from private preferences named after this class.
	 * Each flag is keyed "notfound_" plus the filename, so "a.cache" is read as
	 * "notfound_a.cache". A name that was never marked reads as false.
	 */
	static boolean isMarkedNotFound(Context context, String filename)
	{
		if (filename.length() < 1) return false;
		SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (preferences == null) return false;
		return preferences.getBoolean("notfound_"+filename, false);
	}
	/**
	 * Sets the flag that isMarkedNotFound reads. apply() writes it in the background, and nothing
	 * shown here ever clears it.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() < 1) return;
		SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor writer = preferences.edit();
		if (writer == null) return;
		writer.putBoolean("notfound_"+filename,true);
		writer.apply();
	}
	/**
	 * Returns null for a null or empty name, before any registration, or for a name with no map.
	 */
	public static AudioCacheMap findCacheMap(String currentFilename)
	{
		if (currentFilename == null || currentFilename.length() < 1) return null;
		if (cacheMaps == null) return null;
		return cacheMaps.get(currentFilename);
	}
	/**
	 * Runs when a loader reports MERGE_AND_DELETE for another file. It returns false, changing
	 * nothing, for an empty name, the current file, or a name with no registered map. Otherwise
	 * the loaded map becomes the current map and is registered under currentFilename. The stored
	 * file is then deleted in the background, the name is marked not found and its registry entry
	 * is removed.
	 */
	private static boolean mergeAndDelete(AudioCacheService service, String filename)
	{
		// Merge filename cache map into current cache map, and then delete filename map.
		if (filename == null || filename.length() < 1) return false;
		// The current file is the one receiving the merge, so it is refused. Otherwise the file
		// being merged into would itself be deleted below.
		if (filename.equals(service.currentFilename)) return false;
		AudioCacheMap fileCacheMap = AudioCacheService.findCacheMap(filename);
		if (fileCacheMap == null)
		{
			return false;
		}
		else
		{
			// These listeners point the adopted map back at this service, so its deletions and
			// status changes raise this service's broadcasts and stamp lastChangeTime.
			fileCacheMap.deleteListener = service.mapDeleteListener;
			fileCacheMap.statusListener = service.itemStatusListener;
			// The previous current map is passed to merge on the loaded map. The identity check
			// stops a map from being merged with itself.
			if (fileCacheMap != service.cacheMap && service.cacheMap != null)
				fileCacheMap.merge(service.cacheMap);
			service.cacheMap = fileCacheMap;
			// After this line, findCacheMap(currentFilename) returns the adopted map, so a later
			// startSaver for the current file saves this map.
			registerCacheMap(service.currentFilename,service.cacheMap);
		}
		// getFileStreamPath resolves a bare name inside the app's private files directory.
		File file = service.getFileStreamPath(filename);
		final String path = file.getAbsolutePath();
		if (file.exists())
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onDeleted(boolean success)
				{
				}
			}).execute(path);
		// The flag is set even when no file existed. Only the merged name's registry entry is
		// removed; the adopted map stays registered under currentFilename.
		markNotFound(service,filename);
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			cacheMaps.remove(filename);
		return true;
	}
	
	/**
	 * hasChanges compares this timestamp with lastChangeTime. It is set only when a SAVED
	 * broadcast arrives for savingFilename.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on each item status change and after each handled LOADED broadcast. A later stamp
	 * than lastSaveTime means there is unsaved work.
	 */
	private long lastChangeTime;
	/**
	 * Name of the save in flight, or "" when none is running. startSaver skips a second request
	 * for the same name, and the saver receiver resets it.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, or "" when none is running. startLoader skips a repeat request
	 * for the same name, and the loader receiver resets it.
	 */
	private String loadingFilename;
	/**
	 * Counts the downloads that called startForeground. Each end lowers it, clamped at zero. When
	 * it reaches zero, a save is triggered if needed and the foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * URIs started here or reported as DOWNLOADING. The receivers set it back to null once it is
	 * empty, and isDownloading treats null as "none".
	 */
	private Set<String> downloadingUris;
	/**
	 * Package-private so the static mergeAndDelete can read it. It stays "" until selectFile sets
	 * it.
	 */
	String currentFilename = "";
	/**
	 * A load waiting behind a save. The saver receiver starts it when that save ends. startLoader,
	 * and a LOADED broadcast for the same name, clear it.
	 */
	private String pendingFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Turns deletions done by the map into DELETED or ERROR broadcasts. selectFile and
	 * mergeAndDelete also attach it to maps they adopt from the registry.
	 */
	private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
		@Override
		public void onFileDeleted(String uri, String filePath, boolean success)
		{
			if (success)
				broadcastDeleted(uri,filePath);
			else broadcastFileError(uri,getString(R.string.unable_to_delete_file,filePath));
		}
	};
	/**
	 * Created before onCreate runs. onCreate replaces it only when it is null or
	 * AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
	
	LocalBroadcastManager broadcastManager;
	private StatusListener statusListener;
	/**
	 * Each status change stamps lastChangeTime, which makes hasChanges true for the next save
	 * check. It then sends a STATUS_CHANGE broadcast with the state's enum name and the URI, and
	 * finally forwards the change to statusListener if one is set.
	 */
	private StatusListener itemStatusListener = new StatusListener() {
		@Override
		public void setStatus(String uri, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.STATUS",state.name());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILE",uri);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.setStatus(uri,state);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind receives a new binder that wraps this instance.
		return new AudioCacheServiceBinder(this);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained first because the receiver registrations below and every broadcast helper use
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// On API 26 and later, startForeground needs the "audio_cache" channel used by
		// getNotificationBuilder to exist. It is set to low importance, hidden on the lock screen,
		// and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Guarantees a real map is wired to itemStatusListener before any command or broadcast
		// reaches it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapDeleteListener);
		cacheMap.statusListener = itemStatusListener;
		
		// Each receiver is registered only while its field is null, so a repeated onCreate on the
		// same instance does not register it twice. onDestroy undoes each registration.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps011.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.E.L.I.lab.dev3939.andapps011.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.E.L.I.lab.dev3939.andapps011.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Clears the guard so the first save request for any filename is not skipped.
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Clears the guard so the first load request for any filename is not skipped.
				loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}
	@Override
	public void onDestroy()
	{
		// Receivers go first, so no broadcast arriving during teardown can reach a map that is
		// about to be detached.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Runs before cacheMap is cleared. startSaver registers the map under currentFilename, so
		// it stays reachable through findCacheMap after this instance is gone.
		saveIfChanged();
		
		// The map may live on in the static registry, so its listeners are removed to stop it
		// calling back into this destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			boolean ifChanged = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.extra.ONLY_IF_CHANGED",false);
			// With ONLY_IF_CHANGED set, a change stamped at 2000 after a save stamped at 1500 is
			// saved. If the save is stamped at 2500, the request is skipped.
			if (!ifChanged || hasChanges())
				saveFile(filename);
		}
		else if (action.equals("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			// startLoader ignores an empty name and a name that is already loading.
			startLoader(filename);
		}
		else if (action.equals("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.extra.OVERWRITE",false);
			boolean autoPlay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY",false);
			// Sent later by the downloader receiver or the updater receiver, only when AUTOPLAY is
			// also true.
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY_INTENT");
			startDownload(uri,overwrite,autoPlay,autoPlayIntent);
		}
		else if (action.equals("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI");
			// Removes the file only if the URI is marked cached. removeCachedFile's result is not
			// checked here.
			removeCachedFile(uri);
		}
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;  // Return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public CacheItem getItem(String uri)
	{
		// After onDestroy, the map is null and callers get an empty item instead of an exception.
		if (cacheMap == null) return CacheItem.empty();
		return cacheMap.getItem(uri);
	}
	@Override
	public boolean hasEntry(String uri)
	{
		if (cacheMap == null) return false;
		return cacheMap.hasEntry(uri);
	}
	@Override
	public boolean isCached(String uri)
	{
		if (cacheMap == null) return false;
		return cacheMap.isCached(uri);
	}
	@Override
	public String getFilePath(String uri)
	{
		if (cacheMap == null) return "";
		return cacheMap.getFilePath(uri);
	}
	@Override
	public void setProgress(String uri, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(uri,progress);
	}
	@Override
	public void setCached(String uri, boolean cached)
	{
		if (cacheMap != null)
			cacheMap.setCached(uri,cached);
	}
	@Override
	public void setStatus(String uri, CacheItem.CacheState status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(uri,status);
	}
	/**
	 * Built once and then reused. Each progress update changes its text and progress bar before
	 * building a new notification, and the channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	@Override
	public boolean queueDownload(String uri)
	{
		// Starts a download with no overwrite and no autoplay, returning the same result that
		// startDownload gives.
		return startDownload(uri,false,false,null);
	}
	/**
	 * Returns the part after the last '/', or after the last '\' when there is no '/'.
	 * "/a/b/song.mp3" gives "song.mp3", "C:\x\t.mp3" gives "t.mp3", "t.mp3" is returned as is, and
	 * null gives "".
	 */
	private static String getFileName(String path)
	{
		if (path == null) return "";
		int index = path.lastIndexOf('/');
		if (index < 0) index = path.lastIndexOf('\\');
		if (index >= 0)
			path = path.substring(index+1);
		return path;
	}
	/**
	 * Returns true if the URI is already tracked. It also returns true, after setting READY and
	 * sending ALREADY_IN_CACHE, if the URI is cached and its file exists. It returns true as well
	 * once a new download has been started. It returns false with no map, an empty URI or no
	 * network.
	 */
	public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent)
	{
		// The tracked check comes first, so a repeated request for an active download returns true
		// without adding a second download or a second count.
		if (isDownloading(uri))
			return true;
		if (cacheMap == null) return false;
		if (uri == null || uri.length() < 1) return false;
		// If the entry is cached but its file is gone, the code falls through and downloads again.
		// With overwrite set, the cache check is skipped entirely.
		if (!overwrite && cacheMap.isCached(uri))
		{
			String path = cacheMap.getFilePath(uri);
			File file = new File(path);
			if (file.exists())
			{
				cacheMap.setStatus(uri,CacheItem.CacheState.READY);
				Intent successIntent = new Intent();
				successIntent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.ALREADY_IN_CACHE");
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI",uri);
				successIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH",path);
				broadcastManager.sendBroadcast(successIntent);
				return true;
			}
		}
		// The network check comes after the cache check, so items already cached are still
		// reported while offline.
		if (!NetworkChecker.isNetworkAvailable()) return false;
		cacheMap.setStatus(uri,CacheItem.CacheState.QUEUED);
		File cacheFolder = new File(cacheMap.getCacheFolder());
		// Makes sure the folder exists before the downloader writes into it. The result of mkdirs
		// is not checked.
		cacheFolder.mkdirs();
		String path = cacheMap.createFilePath(uri);
		// The chosen path is stored in the map first, because the TO_PATH extra below is read back
		// from the map.
		cacheMap.setPath(uri,path);
		Intent intent = new Intent(this,FileDownloader.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI",uri);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH",cacheMap.getFilePath(uri));
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.ACCEPT_HEADER","audio/*");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY",autoplay);
		// Tags the download with the cache file that is current now. When it finishes, the
		// receiver compares this tag with currentFilename to decide between this map and
		// startUpdater.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUDIO_CACHE_FILENAME",currentFilename);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TIMESTAMP",System.currentTimeMillis());
		if (autoPlayIntent != null)
			intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY_INTENT",autoPlayIntent);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.OVERWRITE",false);
		ArrayList<String> failures = new ArrayList<>();
		failures.add("text/html");
		intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps011.extra.UNACCEPTABLE_MIME_TYPES",failures);
		// Only a download that is started raises activeDownloads and enters the foreground; its
		// end lowers the count again.
		Notification notification = getNotificationBuilder().setContentText(getFileName("")).build();
		// The count goes up before startForeground and the URI is tracked after startService. Each
		// end path later removes the URI and lowers the count.
		activeDownloads++;
		startForeground(R.id.audio_download_notification,notification);
		startService(intent);
		trackDownload(uri);
		return true;
	}
	/**
	 * Creates the set on first use. Adding a URI that is already present leaves the set unchanged.
	 */
	private void trackDownload(String uri)
	{
		if (downloadingUris == null)
			downloadingUris = new android.support.v4.util.ArraySet<>();
		downloadingUris.add(uri);
	}
	boolean isDownloading(String uri)
	{
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}
	/**
	 * Returns false without deleting when the map is missing, the URI is empty, or the URI is not
	 * cached. Returns true once deletion has been started, before it completes.
	 */
	public boolean removeCachedFile(String uri)
	{
		if (cacheMap == null) return false;
		if (uri == null || uri.length() < 1) return false;
		if (!cacheMap.isCached(uri)) return false;
		final String path = cacheMap.getFilePath(uri);
		if (path != null && path.length() > 0)
		{
			File file = new File(path);
			// When the file exists, the map is updated in the callback only after deletion
			// succeeds. When it is already gone, the entry is cleared at once and no DELETED
			// broadcast is sent.
			if (file.exists())
			{
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onDeleted(boolean success)
					{
						if (success)
						{
							cacheMap.setCached(uri,false);
							cacheMap.setStatus(uri,CacheItem.CacheState.READY);
							broadcastDeleted(uri,path);
						}
						else broadcastFileError(uri,getString(R.string.unable_to_delete_file,path));
					}
				}).execute(path);
				return true;
			}
			else
			{
				cacheMap.setCached(uri,false);
				cacheMap.setStatus(uri,CacheItem.CacheState.READY);
			}
		}
		return true;
	}
	
	private boolean hasChanges()
	{
		// Uses a strict comparison, so a change stamped in the same millisecond as a save counts
		// as saved.
		return (lastChangeTime > lastSaveTime);
	}
	private void saveIfChanged()
	{
		// Saves the current map under currentFilename. startSaver does nothing if that name is
		// empty or the map is null.
		if (hasChanges())
			startSaver(currentFilename,cacheMap);
	}
	
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		// The map is registered under the filename before the saver starts, so
		// findCacheMap(filename) returns it while the save runs.
		if (filename == null || filename.length() < 1 || cacheMap == null) return;
		// Only an identical name in flight is skipped. A different name replaces savingFilename,
		// so the saver receiver then ignores the earlier file's result.
		if (filename.equals(savingFilename)) return;
		Intent intent = new Intent(this,AudioCacheSaver.class);
		registerCacheMap(filename,cacheMap);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME",filename);
		savingFilename = filename;  // Reset when receive SAVED, CANCELLED, ERROR broadcast.
		ContextCompat.startForegroundService(this,intent);
	}
	/**
	 * Saves the current map under any filename. startSaver's guards apply to it.
	 */
	void saveFile(String filename)
	{
		startSaver(filename,cacheMap);
	}
	/**
	 * A plain startService, unlike the saver, which is started as a foreground service. A name
	 * that is empty or already loading is ignored.
	 */
	void startLoader(String filename)
	{
		if (filename == null || filename.length() < 1) return;
		if (filename.equals(loadingFilename)) return;
		Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
		loaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME",filename);
		loadingFilename = filename;  // Reset when receive LOADED, CANCELLED, ERROR broadcast.
		startService(loaderIntent);
		// A pending load for this name has now started, so it is not started again when the next
		// save ends.
		if (filename.equals(pendingFilename))
			pendingFilename = "";
	}
	/**
	 * Makes filename current. With no registered map, a fresh empty map is registered and a load
	 * is started. With a registered map, its listeners are rewired and it is adopted, and the
	 * previous map is passed to its merge only when loaded is true. currentFilename changes last.
	 */
	void selectFile(String filename, boolean loaded)
	{
		AudioCacheMap fileCacheMap = AudioCacheService.findCacheMap(filename);
		if (fileCacheMap == null)
		{
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = itemStatusListener;
			registerCacheMap(filename,cacheMap);
			startLoader(filename);
		}
		else
		{
			fileCacheMap.deleteListener = mapDeleteListener;
			fileCacheMap.statusListener = itemStatusListener;
			if (loaded)
			{
				if (cacheMap != null && fileCacheMap != cacheMap)
					fileCacheMap.merge(cacheMap);
			}
			cacheMap = fileCacheMap;
		}
		currentFilename = filename;
	}
	
	/**
	 * Handles downloader broadcasts. A download counts as current when its AUDIO_CACHE_FILENAME
	 * tag equals currentFilename. Events from other files are still applied when the current map
	 * holds an entry for that URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (filename == null) ? false : filename.equals(currentFilename);
			// DOWNLOADING is tested by its own if. Its action matches none of the later tests, so
			// the chain below does nothing for it.
			if ("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI");
				if (uri == null || uri.length() < 1) return;
				if (!isCurrentFile && !cacheMap.hasEntry(uri)) return;
				String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH");
				cacheMap.setStatus(uri,CacheItem.CacheState.DOWNLOADING);
				// Tracking a reported URI here means isDownloading is true for it, so the end
				// branches below treat it as a tracked download.
				trackDownload(uri);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI",uri);
				downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH",path);
				broadcastManager.sendBroadcast(downloadingIntent);
			}
			if ("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI");
				if (uri == null || uri.length() < 1) return;
				if (isCurrentFile || cacheMap.hasEntry(uri))
				{
					String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH");
					cacheMap.setCached(uri,true);
					cacheMap.setStatus(uri,CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY",false);
					if (autoplay)
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException e) { }
						}
					}
					// Read before the URI is removed from the set, because removing it would make
					// isDownloading false.
					boolean lastFileDownload = (isCurrentFile || isDownloading(uri));
					if (downloadingUris != null)
					{
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}
					broadcastDownloaded(uri,path);
					if (lastFileDownload)
					{
						activeDownloads--;
						// The last active download saves changes made during downloading, then
						// stopForeground(true) removes the notification.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download from another cache file is always passed to the updater, even when
				// the current map also had its entry. A missing tag makes startUpdater return at
				// once.
				if (!isCurrentFile)
				{
					String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH");
					startUpdater(AudioCacheService.this,filename,uri,path,intent);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI");
				if (uri == null || uri.length() < 1) return;
				if (!isCurrentFile && !cacheMap.hasEntry(uri)) return;
				long bytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps011.extra.PROGRESS_BYTES",0L);
				long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps011.extra.TOTAL_BYTES",0L);
				String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH");
				String newFilename = (path != null) ? getFileName(path) : "";
				// Uses the same notification id as startForeground, so this replaces the
				// foreground notification. With 512000 of 1024000 bytes, the bar shows half and
				// the text is the file name from TO_PATH.
				Notification notification = getNotificationBuilder().setContentText(newFilename).setProgress((int)totalBytes,(int)bytes,false).build();
				notificationManager.notify(R.id.audio_download_notification,notification);
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI");
				if (uri == null || uri.length() < 1) return;
				if (!isCurrentFile && !cacheMap.hasEntry(uri)) return;
				// The status is set before the tracked check, so an untracked entry still shows
				// CANCELLED without touching the count.
				cacheMap.setStatus(uri,CacheItem.CacheState.CANCELLED);
				if (!(isCurrentFile || isDownloading(uri))) return;
				if (downloadingUris != null)
				{
					downloadingUris.remove(uri);
					if (downloadingUris.isEmpty())
						downloadingUris = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI");
				if (uri == null || uri.length() < 1) return;
				if (!isCurrentFile && !cacheMap.hasEntry(uri)) return;
				cacheMap.setStatus(uri,CacheItem.CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.ERROR_MESSAGE");
				// A message from the downloader goes out in the FILE extra. Without one, the
				// generic error sends an empty FILE.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILE",errorMessage);
					broadcastManager.sendBroadcast(errorIntent);
				}
				else broadcastError();
				if (!(isCurrentFile || isDownloading(uri))) return;
				if (downloadingUris != null)
				{
					downloadingUris.remove(uri);
					if (downloadingUris.isEmpty())
						downloadingUris = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
	
	/**
	 * Only results for savingFilename are acted on, so a result for a save that was replaced is
	 * ignored. Each outcome clears savingFilename and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Stamping the save time makes hasChanges false until the next status change
					// or load.
					lastSaveTime = System.currentTimeMillis();
					Intent saveDoneIntent = new Intent();
					saveDoneIntent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.SAVED");
					saveDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveDoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(saveDoneIntent);
					savingFilename = ""; // Reset
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						AudioCacheService.this.startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Uses the same CANCELLED broadcast as the loader receiver, so listeners can
					// only tell the two apart by filename.
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						AudioCacheService.this.startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						AudioCacheService.this.startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// MERGE_AND_DELETE marks a load of another file to be merged into the current one.
			// Without it, the load is a normal load of a file that is meant to become current.
			boolean doMerge;
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
				if (filename == null || filename.length() < 1) return;
				doMerge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.extra.MERGE_AND_DELETE",false);
				if (doMerge)
				{
					// A merge that is refused sends nothing. Merge loads never touch
					// loadingFilename.
					if (!AudioCacheService.mergeAndDelete(AudioCacheService.this,filename)) return;
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
				}
				else
				{
					// The user switched files while this load was running, so its result is
					// dropped; the load itself has ended.
					if (filename.equals(loadingFilename)) loadingFilename = "";
					if (!filename.equals(currentFilename)) return;
					// Adopts the map registered for this file and passes the previous map to its
					// merge.
					selectFile(filename, true);
					if (filename.equals(pendingFilename))
						pendingFilename = "";
					// Stamps a change so the next saveIfChanged writes the adopted map.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = ""; // Reset
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
				// A cancel for a load that is no longer the tracked one is ignored.
				if (filename == null || !filename.equals(loadingFilename)) return;
				broadcastCancelled(filename);
				loadingFilename = "";
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
				doMerge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.extra.MERGE_AND_DELETE",false);
				// A missing merge source is only flagged. No broadcast is sent and loadingFilename
				// is left unchanged.
				if (doMerge)
				{
					markNotFound(AudioCacheService.this,filename);
					return;
				}
				if (filename == null || !filename.equals(loadingFilename)) return;
				broadcastError();
				loadingFilename = "";
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME");
				doMerge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.extra.MERGE_AND_DELETE",false);
				// Errors from merge loads are dropped without any broadcast.
				if (!doMerge && filename != null)
				{
					if (!filename.equals(loadingFilename)) return;
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	
	/**
	 * Handles the results of startUpdater. SAVED sends autoplay if requested and always sends
	 * DOWNLOADED. For a tracked URI, each outcome also removes it and lowers activeDownloads, as
	 * the downloader receiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.KEY");
				if (uri == null || uri.length() < 1) return;
				String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.PATH");
				boolean autoPlay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY",false);
				if (autoPlay)
				{
					PendingIntent autoPlayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY_INTENT");
					if (autoPlayIntent != null)
					{
						try
						{
							autoPlayIntent.send();
						}
						catch (PendingIntent.CanceledException e) { }
					}
				}
				if (isDownloading(uri))
				{
					if (downloadingUris != null)
					{
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}
					broadcastDownloaded(uri,path);
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else broadcastDownloaded(uri,path);
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.KEY");
				if (uri == null || uri.length() < 1) return;
				// An untracked URI has no foreground count to lower, so a cancel for it is
				// ignored.
				if (!isDownloading(uri)) return;
				if (downloadingUris != null)
				{
					downloadingUris.remove(uri);
					if (downloadingUris.isEmpty())
						downloadingUris = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps011.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.KEY");
				if (uri == null || uri.length() < 1) return;
				// An untracked URI is ignored, and no error broadcast is sent either way.
				if (!isDownloading(uri)) return;
				if (downloadingUris != null)
				{
					downloadingUris.remove(uri);
					if (downloadingUris.isEmpty())
						downloadingUris = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
	
	/**
	 * The empty FILE extra marks an error not tied to a specific file.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Uses the same ERROR action as broadcastError, adding the message and the URI.
	 */
	void broadcastFileError(String uri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.ERROR_MESSAGE",errorMessage);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILE",uri);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sent after a deletion succeeds, either from removeCachedFile or from the map's delete
	 * listener.
	 */
	void broadcastDeleted(String uri, String path)
	{
		Intent successIntent = new Intent();
		successIntent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.DELETED");
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI",uri);
		successIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(successIntent);
	}
	/**
	 * Shared by the downloader receiver and the updater receiver, so listeners get one DOWNLOADED
	 * event whichever path finished the download.
	 */
	void broadcastDownloaded(String uri, String path)
	{
		Intent successIntent = new Intent();
		successIntent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.DOWNLOADED");
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI",uri);
		successIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(successIntent);
	}
	/**
	 * Used for both save and load cancellations. The intent carries only the filename.
	 */
	void broadcastCancelled(String filename)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}
	/**
	 * Sent after a plain load becomes current and after a merge load succeeds.
	 */
	void broadcastLoaded(String filename)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.E.L.I.lab.dev3939.andapps011.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}
}
