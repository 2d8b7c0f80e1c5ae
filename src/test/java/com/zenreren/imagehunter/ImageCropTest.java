/*
 * Runs ImageCrop under Robolectric with native graphics and checks its crop output, rotation, size
 * limit, cancel path, aspect-ratio state, font setting and manifest permission. Each test writes a
 * small PNG into a temporary folder, starts the activity with Intent extras naming that input and
 * one fixed output JPEG, and taps buttons. It then decodes the JPEG and inspects pixels and the
 * result code. All tests share the output path crop.jpg, so a test that crops twice must expect
 * the file to be overwritten or remove it in between.
 */
package com.zenreren.imagehunter;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A w x h PNG, red in its top quarter and blue below. */
	private String image(int w, int h) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// With integer division, a 640x320 image gets rows 0 to 79 in red.
		new Canvas(bitmap).drawRect(0, 0, w, h / 4, red);
		File file = tmp.newFile();
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/**
	 * Every activity writes to the same crop.jpg, so a later crop in one test replaces the earlier
	 * file.
	 */
	private Intent intent(String input) {
		return new Intent().putExtra(ImageCrop.IMAGE_INPUT_PATH, input)
				.putExtra(ImageCrop.IMAGE_OUTPUT_PATH, output().getPath());
	}

	private File output() {
		return new File(tmp.getRoot(), "crop.jpg");
	}

	private ImageCrop start(String input) {
		return open(intent(input), null).get();
	}

	/**
	 * Idling the main looper runs any work the click posted before the test reads files or
	 * results.
	 */
	private void tap(ImageCrop activity, int button) {
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * These loose thresholds accept red that JPEG compression has shifted, while still rejecting
	 * blue pixels.
	 */
	private static boolean red(int pixel) {
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	@Test
	public void cropWritesSquareJpegAndReturnsItsPath() throws Exception {
		// In a 640x320 image the red band spans the full width at the top, so the square crop's
		// top centre must be red.
		ImageCrop activity = start(image(640, 320));
		tap(activity, R.id.btn_crop);

		Bitmap crop = BitmapFactory.decodeFile(output().getPath());
		assertEquals(crop.getWidth(), crop.getHeight());
		assertTrue(red(crop.getPixel(crop.getWidth() / 2, 2)));
		assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(output().getPath(),
				shadowOf(activity).getResultIntent().getStringExtra(ImageCrop.IMAGE_OUTPUT_PATH));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotateTurnsTheBandToItsSide() throws Exception {
		for (int turn : new int[] {R.id.btn_rotate_left, R.id.btn_rotate_right}) {
			ImageCrop activity = start(image(640, 320));
			tap(activity, turn);
			tap(activity, R.id.btn_crop);

			Bitmap crop = BitmapFactory.decodeFile(output().getPath());
			int y = crop.getHeight() / 2;
			// After a left turn the top band should sit on the crop's left edge, and after a right
			// turn on its right edge. The pixels are sampled 2 pixels in from each edge, away from
			// blurred border pixels.
			assertEquals(turn == R.id.btn_rotate_left, red(crop.getPixel(2, y)));
			assertEquals(turn == R.id.btn_rotate_right, red(crop.getPixel(crop.getWidth() - 3, y)));
		}
	}

	@Test
	public void shrinksToAtMost4096PerSide() throws Exception {
		// Both sides scale by the same factor: 8192 to 4096 halves the image, so 4 becomes 2 and
		// 10 becomes 5, and 30x20 stays as it is.
		assertShown(image(4, 8192), "2x4096");
		assertShown(image(8192, 10), "4096x5");
		assertShown(image(30, 20), "30x20");
	}

	private void assertShown(String input, String size) {
		// The displayed bitmap is read from the cropper library's own ImageView, not from an
		// ImageCrop layout id.
		ImageView view = start(input).findViewById(com.edmodo.cropper.R.id.ImageView_image);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(size, shown.getWidth() + "x" + shown.getHeight());
	}

	@Test
	public void backCancelsAndWritesNothing() throws Exception {
		ImageCrop activity = start(image(40, 20));
		activity.onBackPressed();

		assertEquals(RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertFalse(output().exists());
	}

	@Test
	public void cropWithoutAnImageWritesNothing() {
		// Both a null path and a path to a file that does not exist must leave the activity open
		// with no result set.
		for (String input : new String[] {null, tmp.getRoot() + "/missing.png"}) {
			ImageCrop activity = start(input);
			tap(activity, R.id.btn_crop);

			assertFalse(output().exists());
			assertEquals(RESULT_CANCELED, shadowOf(activity).getResultCode());
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void savedStateKeepsTheCallersAspectRatio() throws Exception {
		Bundle state = save(intent(null).putExtra(ImageCrop.ASPECT_X, 4).putExtra(ImageCrop.ASPECT_Y, 3), null);
		assertEquals("4:3", ratio(state));
		// With only ASPECT_X given, the saved ratio is 10:10, so half a ratio is not kept.
		assertEquals("10:10", ratio(save(intent(null).putExtra(ImageCrop.ASPECT_X, 4), null)));
		// Restoring from the 4:3 state while the new Intent has no ratio extras keeps 4:3.
		assertEquals("4:3", ratio(save(intent(null), state)));

		// the frame takes the ratio, from the extras or from the saved state
		Intent wide = intent(image(640, 320)).putExtra(ImageCrop.ASPECT_X, 2).putExtra(ImageCrop.ASPECT_Y, 1);
		assertCropIsTwoToOne(open(wide, null));
		assertCropIsTwoToOne(open(intent(image(640, 320)), save(wide, null)));
	}

	private void assertCropIsTwoToOne(ActivityController<ImageCrop> controller) {
		tap(controller.get(), R.id.btn_crop);
		Bitmap crop = BitmapFactory.decodeFile(output().getPath());
		// The tolerance of 0.02 allows for rounding in the crop frame's pixel size.
		assertEquals(2.0, (double) crop.getWidth() / crop.getHeight(), 0.02);
		// Deleting proves the crop was written and clears the path before the next crop is
		// checked.
		assertTrue(output().delete());
	}

	private ActivityController<ImageCrop> open(Intent intent, Bundle restored) {
		ActivityController<ImageCrop> controller = Robolectric.buildActivity(ImageCrop.class, intent);
		// setup(restored) passes the Bundle through onCreate and onRestoreInstanceState, the way a
		// recreated activity receives it.
		return restored == null ? controller.setup() : controller.setup(restored);
	}

	private Bundle save(Intent intent, Bundle restored) {
		Bundle state = new Bundle();
		open(intent, restored).saveInstanceState(state);
		return state;
	}

	private static String ratio(Bundle state) {
		// getInt returns 0 for a missing key, so an absent ratio reads as "0:0".
		return state.getInt(ImageCrop.ASPECT_X) + ":" + state.getInt(ImageCrop.ASPECT_Y);
	}

	@Test
	public void setFontReachesEveryNestedButton() {
		ImageCrop activity = start(null);
		// Starting at the content root checks that setFont walks into nested view groups and
		// reaches every button.
		activity.setFont(activity.findViewById(android.R.id.content), Typeface.MONOSPACE);

		for (int button : new int[] {R.id.btn_rotate_left, R.id.btn_rotate_right, R.id.btn_crop})
			assertSame(Typeface.MONOSPACE, ((Button) activity.findViewById(button)).getTypeface());
	}

	@Test
	public void declaresTheC2dMessagePermission() throws Exception {
		// The C2D_MESSAGE permission must be declared under the app's own package name.
		assertEquals("com.zenreren.imagehunter", RuntimeEnvironment.getApplication().getPackageManager()
				.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
	}
}
