package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/**
 * Manages the app's other lesson player, so that two sounds never play at once.
 */
public class KaoBaPlayManager
{
	private static MediaPlayer player;

	public static void pause()
	{
		if (player != null && player.isPlaying())
			player.pause();
	}
}
