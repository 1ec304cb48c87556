/*
 * Binder type for AudioCacheService, passing the service to LocalBinder's constructor.
 */
package com.E.L.I.lab.dev3939.andapps011;

public class AudioCacheServiceBinder extends LocalBinder
{
	public AudioCacheServiceBinder(AudioCacheService service)
	{
		super(service);
	}
}
