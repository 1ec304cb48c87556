package com.E.L.I.lab.dev3939.andapps011;

/**
 * What AudioCacheService offers for the entries of its current cache map.
 */
public interface AudioCacheManager
{
	CacheItem getItem(String uri);
	boolean hasEntry(String uri);
	boolean isCached(String uri);
	String getFilePath(String uri);
	void setProgress(String uri, int progress);
	void setCached(String uri, boolean cached);
	void setStatus(String uri, CacheItem.CacheState status);
	boolean queueDownload(String uri);
}
