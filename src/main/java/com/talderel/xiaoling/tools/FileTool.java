package com.talderel.xiaoling.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具: the app's files for recordings, photos and the template list cache.
 */
public class FileTool {

	private static final String TEMP_REC_NAME = "temp_record.amr";
	private static final String TEMP_PHOTO_NAME = "temp_photo.jpg";
	private static final String TEMP_IMAGE_NAME = "temp_image.jpg";
	private static final String TEMPLATES_LIST_NAME = "templates.json";

	private File mRecDir;
	private File mPhotoDir;

	public FileTool(Context context) {
		// The camera app writes photos here, so external storage is preferred.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		mRecDir = makeDir(new File(base, "record"));
		mPhotoDir = makeDir(new File(base, "photo"));
	}

	private static File makeDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** 头像拍照和裁剪用的临时文件 */
	public static File getTempImageFile() {
		File dir = makeDir(new File(Environment.getExternalStorageDirectory(), "xiaoling"));
		return new File(dir, TEMP_IMAGE_NAME);
	}

	/** 模板列表的缓存文件 */
	public static File getTemplatesListFile(Context context) {
		return new File(context.getFilesDir(), TEMPLATES_LIST_NAME);
	}

	public String getTempRecFilePath() {
		return new File(mRecDir, TEMP_REC_NAME).getAbsolutePath();
	}

	public String getTempPhotoFilePath() {
		return new File(mPhotoDir, TEMP_PHOTO_NAME).getAbsolutePath();
	}

	/** The local copy of an uploaded photo, named after its url. */
	public String getPhotoFilePath(String url) {
		return new File(mPhotoDir, getMediaFileName(url)).getAbsolutePath();
	}

	/** The local copy of an uploaded recording, named after its url. */
	public String getRecFilePath(String url) {
		return new File(mRecDir, getMediaFileName(url)).getAbsolutePath();
	}

	/** 取url最后一段作为文件名, e.g. ".../media/abc.jpg" gives "abc.jpg". */
	public String getMediaFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public boolean deleteFile(String path) {
		File file = new File(path);
		return file.exists() && file.delete();
	}

	/** 缓存照片 */
	public void chachePhoto(Bitmap bitmap, String name) {
		try {
			FileOutputStream fos = new FileOutputStream(new File(mPhotoDir, name));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 录音文件改名, kept in the recordings folder. */
	public boolean renameRecFile(String path, String newName) {
		return new File(path).renameTo(new File(mRecDir, newName));
	}

	/**
	 * 文件转BASE64, on a background thread. The handler gets what 0 with the string in obj, or
	 * what 1 when the file cannot be read.
	 */
	public static void fileToBase64(final String path, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream is = new FileInputStream(path);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					while ((len = is.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					is.close();
					String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
					handler.obtainMessage(0, base64).sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(1).sendToTarget();
				}
			}
		}).start();
	}
}
