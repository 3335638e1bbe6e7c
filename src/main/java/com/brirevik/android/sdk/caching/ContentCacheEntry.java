package com.brirevik.android.sdk.caching;

/**
 * ContentCacheEntry represents a single content item cached and a key
 */
public interface ContentCacheEntry {
	/**
	 * Policies for caching
	 */
	public enum CachePolicy {
		/**
		 * Retrieve content from the remote server only
		 */
		DOWNLOAD_ONLY,
		/**
		 * Retrieve content from the remote server first, then from the cache
		 */
		DOWNLOAD_FIRST,
		/**
		 * Retrieve content from the cache first, then from the remote server
		 */
		CACHE_FIRST,
		/**
		 * Retrieve content from the cache only
		 */
		CACHE_ONLY,
	}
	
	/**
	 * Accessors for the key that identifies the cached item and for the policy choosing between
	 * cache and server.
	 */
	public String getCacheId();
	public void setCacheId(String cacheId);
	public CachePolicy getCachePolicy();
	public void setCachePolicy(CachePolicy policy);
}
