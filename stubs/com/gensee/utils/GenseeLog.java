/*
 * Stand-in for the live-lesson vendor's SDK, which can't be had here: its log, handed on to
 * android.util.Log.
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog
{
	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}
}
