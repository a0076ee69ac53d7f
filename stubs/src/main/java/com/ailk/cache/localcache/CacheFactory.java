package com.ailk.cache.localcache;

import com.ailk.cache.localcache.interfaces.IReadOnlyCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the framework's local cache registry: each cache class is created and filled once
 * in a process.
 */
public class CacheFactory {

	private static final Map<Class<?>, IReadOnlyCache> caches = new HashMap<Class<?>, IReadOnlyCache>();

	public static synchronized IReadOnlyCache getReadOnlyCache(Class<? extends AbstractReadOnlyCache> cls) throws Exception {
		IReadOnlyCache cache = caches.get(cls);
		if (null == cache) {
			AbstractReadOnlyCache created = cls.getDeclaredConstructor().newInstance();
			created.load();
			caches.put(cls, created);
			cache = created;
		}
		return cache;
	}
}
