package com.ailk.cache.localcache.interfaces;

/**
 * Stand-in for the framework's read-only local cache.
 */
public interface IReadOnlyCache {

	Object get(String key) throws Exception;
}
