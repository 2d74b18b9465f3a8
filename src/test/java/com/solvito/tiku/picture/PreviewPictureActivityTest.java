/*
 * Drives the picture preview screen under Robolectric by opening it with a previewURL extra and
 * waiting for ImageLoader's background threads to deliver the picture. The photo's displayed
 * bounds are then read back from the tv_current_matrix text. The first test writes a real 100×50
 * PNG and checks that it is fitted at its 2:1 ratio and zooms on a double tap. It then expects a
 * single tap on the picture to keep the screen open and a tap below it to finish the screen. The
 * second test points at a missing file and expects taps to do nothing.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvito.wantiku.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void releaseImageLoader()
	{
		// ImageLoader is one instance for the process, while each test has an application of its own.
		ImageLoader.getInstance().destroy();
	}

	private ActivityController<PreviewPictureActivity> open(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("previewURL", url);
		return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup();
	}

	/** Lets ImageLoader's threads work until the condition holds, handing their results on. */
	private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 250 times at 20 ms, about five seconds, idling the main looper each round so
		// results posted from loader threads reach the views; the final assert fails the test if
		// the condition never held.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Both events share one downTime and the up follows 50 ms later, so the view receives a short
	 * tap at a single point.
	 */
	private static void tap(View view, float x, float y, long downTime)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Stripping all but digits, '.', ',' and '-' turns "RectF(0.0, 25.0, 100.0, 75.0)" into
	 * "0.0,25.0,100.0,75.0", which splits into left, top, right and bottom.
	 */
	private static RectF bounds(TextView view)
	{
		// RectF.toString gives "RectF(left, top, right, bottom)".
		String[] v = view.getText().toString().replaceAll("[^0-9.,-]", "").split(",");
		return new RectF(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]),
				Float.parseFloat(v[3]));
	}

	@Test
	public void showsZoomsAndClosesOnATapBesideThePicture() throws Exception
	{
		File png = folder.newFile("picture.png");
		ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", png);
		PreviewPictureActivity activity = open("file://" + png.getAbsolutePath()).get();
		View photo = activity.findViewById(R.id.iv_photo);
		TextView matrix = activity.findViewById(R.id.tv_current_matrix);

		waitUntil(() -> matrix.getText().length() > 0);
		RectF fitted = bounds(matrix);
		// A 100×50 picture has width over height 2, so a fitted rectangle at any scale must keep
		// that ratio within 0.01.
		assertEquals(2f, fitted.width() / fitted.height(), 0.01f);

		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart at the picture's centre form a double tap; the 500 ms idle lets
		// the zoom settle before the bounds are read again.
		tap(photo, fitted.centerX(), fitted.centerY(), t);
		tap(photo, fitted.centerX(), fitted.centerY(), t + 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		RectF zoomed = bounds(matrix);
		assertTrue(zoomed.width() > fitted.width());

		// A single tap inside the picture must leave the activity running.
		tap(photo, fitted.centerX(), fitted.centerY(), SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(activity.isFinishing());

		// Five pixels below the zoomed picture's bottom edge lies outside the picture, and a tap
		// there is expected to finish the activity.
		tap(photo, zoomed.centerX(), zoomed.bottom + 5, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPictureThatCantBeLoadedLeavesNoAttacher() throws Exception
	{
		ActivityController<PreviewPictureActivity> controller =
				open("file://" + new File(folder.getRoot(), "missing.png").getAbsolutePath());
		View photo = controller.get().findViewById(R.id.iv_photo);

		// A missing file makes the loader log an error under the ImageLoader tag, so waiting for
		// that entry means loading has ended before the tap.
		waitUntil(() -> ShadowLog.getLogsForTag("ImageLoader").stream()
				.anyMatch(log -> log.type == Log.ERROR));
		tap(photo, 10, 10, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		// With nothing loaded, the tap must not finish the screen, and the matrix text stays empty
		// because no bounds were ever shown.
		assertFalse(controller.get().isFinishing());
		assertEquals("", ((TextView) controller.get().findViewById(R.id.tv_current_matrix)).getText().toString());
		// Runs the activity through pause, stop and destroy with no picture shown, which must
		// complete without throwing.
		controller.pause().stop().destroy();
	}
}
