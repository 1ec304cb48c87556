package com.E.L.I.lab.dev3939.andapps011;

/**
 * One entry of an AudioCacheMap: whether the track's file is cached, where that file lies, the
 * entry's status and the stored playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	private static final CacheItem EMPTY = new CacheItem();
	/**
	 * The one shared item handed out for a URI without an entry; it is only read.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
	
	public boolean downloaded;
	/**
	 * The cached file's path, "" when none was set.
	 */
	public String fileName = "";
	public CacheState state = CacheState.READY;
	/**
	 * Playback position in milliseconds.
	 */
	public int progress;
}
