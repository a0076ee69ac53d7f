package com.ailk.cache.localcache;

import com.ailk.cache.localcache.interfaces.IReadOnlyCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the framework's local cache registry: each cache class is created and filled once
 * in a process.
 */
public class CacheFactory {

	private static final Map<Class<?>, AbstractReadOnlyCache> caches = new HashMap<Class<?>, AbstractReadOnlyCache>();

	public static synchronized IReadOnlyCache getReadOnlyCache(Class<? extends AbstractReadOnlyCache> cls) throws Exception {
		AbstractReadOnlyCache cache = caches.get(cls);
		if (null == cache) {
			cache = cls.getDeclaredConstructor().newInstance();
			cache.load();
			caches.put(cls, cache);
		}
		return cache;
	}
}
