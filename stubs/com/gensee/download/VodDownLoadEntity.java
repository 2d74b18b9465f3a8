/*
 * Stand-in for the live-lesson vendor's VOD download SDK, which can't be had here: one entry of
 * the download list.
 */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable
{
	final String downLoadId;
	final String vodSubject;
	final String nickName;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId, String vodSubject, String nickName)
	{
		this.downLoadId = downLoadId;
		this.vodSubject = vodSubject;
		this.nickName = nickName;
	}

	public String getDownLoadId()
	{
		return downLoadId;
	}

	public String getVodSubject()
	{
		return vodSubject;
	}

	public String getNickName()
	{
		return nickName;
	}

	public int getnStatus()
	{
		return nStatus;
	}

	public int getnPercent()
	{
		return nPercent;
	}

	public long getnLength()
	{
		return nLength;
	}
}
