/*
 * Runs a full-screen crop screen. onCreate reads the input path, the output path and an optional
 * aspect ratio from the launching intent. It decodes the input image, shrinks a copy so neither
 * side passes 4096 px, and shows that copy in a CropImageView. Two buttons rotate the image a
 * quarter turn each way, and the crop button writes the selection as a JPEG to the output path,
 * returns RESULT_OK and closes. The aspect ratio survives recreation through the saved-instance
 * bundle, and both decoded bitmaps are recycled on crop success and on back press.
 */
package com.zenreren.imagehunter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCrop extends Activity {

	/**
	 * Intent-extra keys. onCreate reads only the input path, output path and aspect keys, and the
	 * crop handler writes the output path into the returned intent.
	 */
	public static final String ORIENTATION_IN_DEGREES = "orientation_in_degrees";
	public static final String IMAGE_INPUT_PATH = "image-path-input";
	public static final String IMAGE_OUTPUT_PATH = "image-path-output";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";
	public static final String SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
	public static final String ACTION_INLINE_DATA = "inline-data";
	public static final String RETURN_DATA_AS_BITMAP = "data";
	public static final String CIRCLE_CROP = "circleCrop";
	public static final String SCALE = "scale";
	public static final String OUTPUT_X = "outputX";
	public static final String OUTPUT_Y = "outputY";
	/**
	 * bmp holds the full decoded image and bmp2 the size-capped copy the view shows. Both are
	 * released when the activity leaves.
	 */
	private Bitmap bmp;
	private Bitmap bmp2;
	Bitmap croppedImage = null;
	private String mOutputImagePath;
	private String mInputImagePath;

	private Boolean fromSocialWidget = false;

	private static final int ROTATE_NINETY_DEGREES_LEFT = -90;
	private static final int ROTATE_NINETY_DEGREES_RIGHT = 90;
	public static final String RETURN_DATA = "return-data";

	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	private static final int ON_TOUCH = 1;

	/**
	 * Starts at 10:10, is replaced by intent extras in onCreate and then by the saved bundle in
	 * onRestoreInstanceState.
	 */
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ASPECT_X, mAspectRatioX);
		outState.putInt(ASPECT_Y, mAspectRatioY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onCreate, so the saved ratio overrides whatever the intent supplied.
		// onSaveInstanceState always writes both keys, so getInt's fallback of 0 is not reached
		// from that path.
		mAspectRatioX = savedInstanceState.getInt(ASPECT_X);
		mAspectRatioY = savedInstanceState.getInt(ASPECT_Y);
		((CropImageView) findViewById(R.id.iv_crop)).setAspectRatio(mAspectRatioX, mAspectRatioY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crop);

		Bundle extras = getIntent().getExtras();
		mInputImagePath = extras.getString(IMAGE_INPUT_PATH);
		mOutputImagePath = extras.getString(IMAGE_OUTPUT_PATH);

		// Both keys must be present; if only one is set, it is ignored and the 10:10 default
		// stays.
		if (getIntent().hasExtra(ASPECT_X) && getIntent().hasExtra(ASPECT_Y)) {
			mAspectRatioX = extras.getInt(ASPECT_X, DEFAULT_ASPECT_RATIO_VALUES);
			mAspectRatioY = extras.getInt(ASPECT_Y, DEFAULT_ASPECT_RATIO_VALUES);
		}

		// setup crop view
		final CropImageView cropImageView = findViewById(R.id.iv_crop);

		System.out.println("INPUT PATH "+mInputImagePath);
		System.out.println("OUTPUT PATH "+mOutputImagePath);
		if (mInputImagePath != null) {
			// Any exception while loading is swallowed, which leaves the crop view without an
			// image.
			try {
	            BitmapFactory.Options bfOptions=new BitmapFactory.Options();
	            bfOptions.inDither=false;                    
	            bfOptions.inPurgeable=true;                 
	            bfOptions.inInputShareable=true;              
	            // Gives the decoder a 32 KB scratch buffer.
	            bfOptions.inTempStorage=new byte[32 * 1024];

	            File file=new File(mInputImagePath);
	            FileInputStream fs = null;
	            // If opening fails, fs stays null, so the getFD call below throws and the outer
	            // catch ends loading.
	            try {
	                fs = new FileInputStream(file);
	            } catch (FileNotFoundException e1) {
	                e1.printStackTrace();
	            }

	            //Decoding the image
	            bmp = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
	            fs.close();

	            double height =  bmp.getHeight();
	            double width =  bmp.getWidth();
	            System.out.println(height+":"+width);
	            // scale down so neither side exceeds 4096 px
	            if (height > 4096)
	            {
	                // Example: an 8192 x 12000 (h x w) image gives factor 2, so 4096 x 6000. The
	                // width check then divides both sides by 6000/4096 ≈ 1.465, ending at 2796 x
	                // 4096 after the int casts.
	                double scalefactor = height / 4096;
	                height = (int) (height / scalefactor);
	                width = (int) (width / scalefactor);
	            }
	            // This check runs after the height pass, so it sees the already-reduced width.
	            // Height can only shrink further here, which keeps both sides within 4096.
	            if (width > 4096)
	            {
	                double scalefactor = width / 4096;
	                height/=scalefactor;
	                width/=scalefactor;
	            }

	            int heighti = (int)height;
	            int widthi = (int) width;
	            System.out.println(height+":"+width);
	            System.out.println(heighti+":"+widthi);
	            
	            // With filter=false the copy samples the nearest pixels instead of smoothing them.
	            bmp2 = Bitmap.createScaledBitmap(bmp,widthi,heighti,false);

				if (bmp != null) {
					cropImageView.setImageBitmap(bmp2);
				}
			} catch (Exception ex) {

			}
		}

		// rotate left button click listener
		Button btnRotateLeft = findViewById(R.id.btn_rotate_left);
		// The rotate buttons show Font Awesome glyphs taken from string resources, so they need
		// this asset typeface to render.
		Typeface fa = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		btnRotateLeft.setTypeface(fa);
		btnRotateLeft.setText(getResources().getString(R.string.fa_rotate_left));
		btnRotateLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cropImageView != null) {
					cropImageView.rotateImage(ROTATE_NINETY_DEGREES_LEFT);
				}
			}
		});

		// rotate right button click listener
		Button btnRotateRight = findViewById(R.id.btn_rotate_right);
		btnRotateRight.setTypeface(fa);
		btnRotateRight.setText(getResources().getString(R.string.fa_rotate_right));
		btnRotateRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cropImageView != null) {
					cropImageView.rotateImage(ROTATE_NINETY_DEGREES_RIGHT);
				}
			}
		});

		Button btn_crop = findViewById(R.id.btn_crop);		
		btn_crop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Takes the pixels inside the view's current crop frame.
					croppedImage = cropImageView.getCroppedImage();
					File file = new File(mOutputImagePath);
					OutputStream fOut = new FileOutputStream(file);

					// Saves as JPEG at quality 90. compress returns false if it wrote nothing;
					// that case becomes an IOException, so the generic catch prints it and the
					// screen stays open without a result.
					boolean written = croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
					fOut.close();
					if (!written)
						throw new IOException("JPEG not written to " + mOutputImagePath);

					Intent return_intent = new Intent();
					setResult(RESULT_OK,return_intent);
					return_intent.putExtra(IMAGE_OUTPUT_PATH, mOutputImagePath);
					// Recycling happens only after a successful write, just before finish, so a
					// failed save keeps both bitmaps usable for another attempt.
					if (bmp!=null)
						bmp.recycle();
					if (bmp2!=null)
						bmp2.recycle();
					finish();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (Exception ex){
					System.out.println(ex.toString());
				}
			}
		});

		// Holds the crop frame at the caller's ratio, 10:10 (a square) by default.
		cropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);
	}
	/**
	 * Walks the view tree recursively. It sets the font on each TextView, including subclasses
	 * such as EditText and Button, and descends into nested ViewGroups.
	 */
	public void setFont(ViewGroup group, Typeface font) {
		int count = group.getChildCount();
		View v;
		for(int i = 0; i < count; i++) {
			v = group.getChildAt(i);
			if (v instanceof TextView || v instanceof EditText || v instanceof Button)
				((TextView)v).setTypeface(font);
			else if(v instanceof ViewGroup)
				setFont((ViewGroup)v, font);
		}
	}

	@Override
	public void onBackPressed() {				
		// Leaves without calling setResult, so the caller receives the default RESULT_CANCELED.
		// Recycling first frees both bitmaps' pixel memory.
		if (bmp!=null)
			bmp.recycle();
		if (bmp2!=null)
			bmp2.recycle();
		finish();	
	}	

}
