package com.ailk.cache.memcache;

import com.ailk.cache.memcache.interfaces.IMemCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the memcache server: one in-process cache a name. An entry is gone once its TTL in
 * seconds has passed; a TTL of 0 keeps it, as memcache does.
 */
public class MemCacheFactory {

	private static final Map<String, IMemCache> caches = new ConcurrentHashMap<String, IMemCache>();

	public static IMemCache getCache(String name) {
		return caches.computeIfAbsent(name, n -> new LocalMemCache());
	}

	private static class LocalMemCache implements IMemCache {

		private final Map<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

		public Object get(String key) {
			// Each entry is { value, expiry in milliseconds or 0 }.
			Object[] entry = entries.get(key);
			if (null == entry)
				return null;
			long expiry = (Long) entry[1];
			if (0 != expiry && expiry <= System.currentTimeMillis()) {
				entries.remove(key);
				return null;
			}
			return entry[0];
		}

		public void set(String key, Object value, int ttlSeconds) {
			long expiry = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : 0;
			entries.put(key, new Object[] { value, expiry });
		}
	}
}
