/*
 * One download-list entry, Serializable so a list can ride an Intent extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

public class VodDownEntity implements Serializable
{
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
