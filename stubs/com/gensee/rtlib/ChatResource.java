/*
 * Stand-in for the live-lesson vendor's SDK, which can't be had here: a plain stand-in, as nothing
 * of the vendor's chat is used by this app.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource
{
	public static void initChatResource(Context context)
	{
	}
}
