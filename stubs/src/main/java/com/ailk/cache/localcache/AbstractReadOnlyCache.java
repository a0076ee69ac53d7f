package com.ailk.cache.localcache;

import com.ailk.cache.localcache.interfaces.IReadOnlyCache;

import java.util.Map;

/**
 * Stand-in for the framework's read-only local cache: CacheFactory fills it once from loadData().
 */
public abstract class AbstractReadOnlyCache implements IReadOnlyCache {

	private Map<String, Object> data;

	public abstract Map<String, Object> loadData() throws Exception;

	void load() throws Exception {
		data = loadData();
	}

	public Object get(String key) throws Exception {
		return data.get(key);
	}
}
