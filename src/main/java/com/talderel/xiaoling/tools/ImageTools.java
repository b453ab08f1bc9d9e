/*
 * Bitmap helpers for display and upload: ImageLoader options, corner rounding and circle cropping
 * drawn through an SRC_IN mask, marker scaling by screen density, JPEG to Base64, Uri to file
 * path, and a downscale-then-box-blur. The drawing methods write into a new bitmap and leave the
 * source's pixels unchanged; fastblur recycles only its own intermediate copy.
 */
package com.talderel.xiaoling.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具
 */
public class ImageTools {

	/**
	 * ImageLoader options with memory and disk cache; corners rounded by the given dp when it is
	 * above 0.
	 */
	public static DisplayImageOptions getImageLoaderOptions(Context context, int cornerDp) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (cornerDp > 0) {
			// RoundedBitmapDisplayer takes pixels, so the dp value is multiplied by density: 4 dp
			// on density 2 gives 8 px, and the cast truncates any fraction.
			builder.displayer(new RoundedBitmapDisplayer((int) (cornerDp * getScreenDensity(context))));
		}
		return builder.build();
	}

	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 圆角图片 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// ARGB_8888 gives the output an alpha channel, so the cut corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// The rounded rectangle drawn first acts as a mask; SRC_IN then keeps the bitmap's pixels
		// only where the mask is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** 圆形图片: the centre square cut into a circle. */
	public static Bitmap cutCircleBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centring offsets: a 200x300 picture gives size 200, left 0 and top 50, so source rows 50
		// to 249 are kept.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 缩放为地图标记: the width becomes scale * 8 dp and the height keeps the ratio, e.g. scale 7 on
	 * density 2 gives 112 px wide.
	 */
	public static Bitmap resizeBitmap(Context context, Bitmap bitmap, int scale) {
		int width = (int) (scale * 8 * getScreenDensity(context));
		// Multiplying before dividing keeps integer precision: width 112 and a 400x300 picture
		// give 112 * 300 / 400 = 84.
		int height = width * bitmap.getHeight() / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 图片转BASE64 (JPEG) */
	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}

	/** Uri转文件路径: a file Uri gives its path, a content Uri the media store's DATA column. */
	public static String getRealFilePath(Context context, Uri uri) {
		String scheme = uri.getScheme();
		// A Uri with no scheme is read as a plain path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The path stays null when the provider returns no cursor or no row.
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 模糊: the picture is shrunk to an eighth, box-blurred three times each way and returned at
	 * the small size (an ImageView stretches it).
	 */
	public static Bitmap fastblur(Context context, Bitmap source) {
		// Math.max keeps a side under 8 px from scaling to zero: a 5x400 source gives 1x50.
		int w = Math.max(1, source.getWidth() / 8);
		int h = Math.max(1, source.getHeight() / 8);
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		// A mutable ARGB_8888 copy is needed for setPixels. The intermediate is recycled only when
		// createScaledBitmap made a new bitmap rather than returning the caller's source.
		Bitmap bitmap = small.copy(Bitmap.Config.ARGB_8888, true);
		if (small != source) {
			small.recycle();
		}
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int radius = 3;
		// Repeating the box passes in both directions smooths the result toward a Gaussian-like
		// blur.
		for (int pass = 0; pass < 3; pass++) {
			boxBlur(pix, w, h, radius, true);
			boxBlur(pix, w, h, radius, false);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** One box blur pass along rows (horizontal) or columns. */
	private static void boxBlur(int[] pix, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		// Each row or column is copied out first, so every average reads the values from before
		// this pass, not ones it has already written.
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++) {
				line[i] = pix[horizontal ? l * w + i : i * w + l];
			}
			for (int i = 0; i < len; i++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the ends, so edge pixels average fewer neighbours: with
				// r 3, i 0 uses k 0..3 and n is 4.
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
					int c = line[k];
					// The unsigned shift keeps alpha in 0 to 255; the other channels are masked
					// after a signed shift.
					a += c >>> 24;
					red += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				// Each channel is an integer mean of values in 0 to 255, so it stays in that range
				// and repacks into its own byte.
				pix[horizontal ? l * w + i : i * w + l] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
