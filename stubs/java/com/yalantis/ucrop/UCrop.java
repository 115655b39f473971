// Stand-in for uCrop (not served): crops the centre of the picture to the default aspect ratio, writes it to the
// destination and answers the fragment as the crop screen would (output under uCrop's result keys).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.yalantis.ucrop.model.AspectRatio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class UCrop {
	private final Uri source;
	private final Uri destination;
	private Options options = new Options();

	private UCrop(Uri source, Uri destination) {
		this.source = source;
		this.destination = destination;
	}

	public static UCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
		return new UCrop(source, destination);
	}

	public UCrop withOptions(Options options) {
		this.options = options;
		return this;
	}

	public void start(Context context, final Fragment fragment, final int requestCode) {
		final Intent result = new Intent();
		int resultCode = Activity.RESULT_OK;
		// No crop screen opens: the centre crop is made here at once, where uCrop's start launches
		// its own activity for the user to crop.
		try (InputStream in = context.getContentResolver().openInputStream(source)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (options.aspectRatio != null) {
				float ratio = options.aspectRatio.x / options.aspectRatio.y;
				if (width > height * ratio) {
					width = Math.round(height * ratio);
				} else {
					height = Math.round(width / ratio);
				}
			}
			Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
			try (OutputStream out = context.getContentResolver().openOutputStream(destination)) {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			result.putExtra("com.yalantis.ucrop.OutputUri", destination);
			result.putExtra("com.yalantis.ucrop.ImageWidth", width);
			result.putExtra("com.yalantis.ucrop.ImageHeight", height);
		} catch (Exception e) {
			resultCode = 96;
			result.putExtra("com.yalantis.ucrop.Error", e);
		}
		final int code = resultCode;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fragment.onActivityResult(requestCode, code, result);
			}
		});
	}

	public static class Options {
		AspectRatio aspectRatio;

		/**
		 * Keeps only the default preset; uCrop lets the user switch among all of them.
		 */
		public void setAspectRatioOptions(int selectedByDefault, AspectRatio... aspectRatios) {
			aspectRatio = aspectRatios[selectedByDefault];
		}
	}
}
