/*
 * Stand-in for the live-lesson vendor's VOD download SDK, which can't be had here: the states of a
 * download, with numbers of this stand-in's own.
 */
package com.gensee.download;

public enum VodDownLoadStatus
{
	BEGIN, START, WAIT, DENY, STOP, FINISH, FAILED;

	public int getStatus()
	{
		return ordinal();
	}
}
