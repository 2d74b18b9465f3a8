/*
 * Shared display options telling ImageLoader to cache images in memory and disk.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils
{
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
}
