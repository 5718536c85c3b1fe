package com.fennolio.amilib.data;

import java.util.HashMap;

/**
 * The Class JsonCache.
 */
public class JsonCache {

	/**
	 * The Class CacheData.
	 */
	private class CacheData {
		
		/** The last modified time in millis. */
		long lastModified;
		
		/** The minutes to live. */
		int minutesToLive;
		
		/**
		 * Instantiates a new cache data item.
		 *
		 * @param lastModified the last modified time in millis
		 * @param minutesToLive the minutes to live
		 */
		public CacheData(long lastModified,int minutesToLive) {
			this.lastModified = lastModified;
			this.minutesToLive = minutesToLive;
		}
	}
	
	/** The file hash with the data about it. */
	private HashMap<String,CacheData> fileHash = new HashMap<String, JsonCache.CacheData>();
	
	/**
	 * Adds the file to cache.
	 *
	 * @param fileName the file name
	 * @param dateModified the date modified
	 * @param minutesToLive the minutes to live
	 */
	public void addFileToCache(String fileName,long dateModified,int minutesToLive) {
		// A later call for the same name replaces the earlier entry.
		fileHash.put(fileName, new CacheData(dateModified, minutesToLive));
	}
	
	/**
	 * Gets the last modified time, if the file is not found in cache, return 0.
	 *
	 * @param fileName the file name
	 * @return the last modified time in millis
	 */
	public long getLastModified(String fileName) {
		if (!fileHash.containsKey(fileName))
			return 0;
		return fileHash.get(fileName).lastModified;
	}
	
	public int getMinutesToLive(String fileName) {
		if (!fileHash.containsKey(fileName))
			return 0;
		return fileHash.get(fileName).minutesToLive;
	}
	
	/**
	 * Checks whether current time is passed the modified time plus the minutes to live.
	 *
	 * @param fileName the file name
	 * @return true if cache expired or the file is not cached, else false
	 */
	public boolean getHasExpired(String fileName) {
		if (!fileHash.containsKey(fileName))
			return true;
		long miliCache = fileHash.get(fileName).lastModified;
		int minutesCache = fileHash.get(fileName).minutesToLive;
		// Example: lastModified 1,000,000 ms with 5 minutes to live gives 300,000 ms, so the entry
		// is expired after 1,300,000 ms.
		long minutesInMili = minutesCache * 60L * 1000;
		miliCache += minutesInMili;
		return System.currentTimeMillis() > miliCache;
	}
}
