/*
 * Drives one ImageCrop session from the command line instead of asserting anything. It reads
 * system properties in a fixed order: the crop.in and crop.out paths go into the launching Intent,
 * crop.taps plays the taps, crop.screen gets an optional PNG snapshot, and the result is printed
 * last.
 */
package com.zenreren.imagehunter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: runs ImageCrop in its host, Robolectric, taps its buttons in the order
 * that crop.taps gives, and prints the result. Run by name (-Dtest=ImageCropLauncher), see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropLauncher {

	@Test
	public void run() throws Exception {
		Intent intent = new Intent();
		// Each path is added only when its property is set, so a missing property leaves that
		// extra absent rather than null.
		if (System.getProperty("crop.in") != null)
			intent.putExtra(ImageCrop.IMAGE_INPUT_PATH, System.getProperty("crop.in"));
		if (System.getProperty("crop.out") != null)
			intent.putExtra(ImageCrop.IMAGE_OUTPUT_PATH, System.getProperty("crop.out"));
		ImageCrop activity = Robolectric.buildActivity(ImageCrop.class, intent).setup().get();

		// With crop.taps unset, split yields one empty string, which the isEmpty check skips, so
		// no button is tapped. Every other entry except back is resolved by resource name:
		// rotate_left becomes the view id btn_rotate_left.
		for (String tap : System.getProperty("crop.taps", "").split(",")) {
			if (tap.equals("back"))
				activity.onBackPressed();
			else if (!tap.isEmpty())
				activity.findViewById(activity.getResources().getIdentifier("btn_" + tap, "id",
						activity.getPackageName())).performClick();
			// a device lays the view out again between taps
			shadowOf(Looper.getMainLooper()).idle();
		}

		String screen = System.getProperty("crop.screen");
		// A finishing activity has already returned its result, so the snapshot is taken only
		// while the crop screen is still showing.
		if (screen != null && !activity.isFinishing()) {
			View decor = activity.getWindow().getDecorView();
			// The bitmap matches the decor view's size from the last layout pass, so the PNG holds
			// the whole window.
			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			OutputStream png = new FileOutputStream(screen);
			shot.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();
		}

		ShadowActivity shadow = shadowOf(activity);
		Intent result = shadow.getResultIntent();
		// Prints, for example, "result -1, finishing, output /tmp/c.jpg" after a crop, or "output
		// null" when no result Intent was set.
		System.out.println("result " + shadow.getResultCode()
				+ (activity.isFinishing() ? ", finishing" : ", not finishing")
				+ ", output " + (result == null ? null : result.getStringExtra(ImageCrop.IMAGE_OUTPUT_PATH)));
	}
}
