/*
 * Sets up the process-wide ImageLoader once at application start, so every screen can display
 * images through this shared static field.
 */
package com.solvito.newer.tiku;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ExamApplication extends Application
{
	public static ImageLoader imageLoader;

	@Override
	public void onCreate()
	{
		super.onCreate();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	}
}
