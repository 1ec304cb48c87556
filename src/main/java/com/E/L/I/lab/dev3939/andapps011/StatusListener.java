/*
 * Callback that receives a cache state reported for a uri.
 */
package com.E.L.I.lab.dev3939.andapps011;

public interface StatusListener
{
	void setStatus(String uri, CacheItem.CacheState state);
}
