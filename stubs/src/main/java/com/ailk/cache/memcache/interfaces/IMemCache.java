package com.ailk.cache.memcache.interfaces;

/**
 * Stand-in for the framework's memcache client.
 */
public interface IMemCache {

	Object get(String key);

	void set(String key, Object value, int ttlSeconds);
}
