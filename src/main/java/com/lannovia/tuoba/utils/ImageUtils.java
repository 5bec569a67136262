/*
 * Re-encodes a source image as PNG into a fixed folder and file name chosen by a save type. It
 * shrinks the image by a power-of-two sample size so that its longer side stays at or under
 * MAX_SIDE. It first decodes only the bounds, then decodes the reduced bitmap, writes it and
 * recycles it. It returns the target path even when decoding or writing fails.
 */
package com.lannovia.tuoba.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lannovia.tuoba.constant.TuobaConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	private static final String TAG = "ImageUtils";
	// 保存图片的最长边(px)，超过时按2的倍数缩小
	private static final int MAX_SIDE = 1280;

	private ImageUtils() {
	}

	/**
	 * 把源图片压缩保存到type对应的目录和文件名
	 *
	 * @param srcPath 源图片路径(裁剪结果)
	 * @param type    TuobaConstant.SAVE_TALK_PIC / SAVE_USER_ICON / SAVE_HOME_BG
	 * @return 保存后的图片路径
	 */
	public static String getSaveImage(String srcPath, int type) {
		String dir;
		String name;
		// Any type other than the user-icon and home-background constants falls through to the
		// talk-picture folder and name.
		switch (type) {
		case TuobaConstant.SAVE_USER_ICON:
			dir = TuobaConstant.USER_ICON_PATH;
			name = TuobaConstant.USER_ICON_NAME;
			break;
		case TuobaConstant.SAVE_HOME_BG:
			dir = TuobaConstant.HOME_BG_ICON_PATH;
			name = TuobaConstant.HOME_BG_PIC_NAME;
			break;
		default:
			dir = TuobaConstant.TALK_PIC_PATH;
			name = TuobaConstant.TALK_PIC_NAME;
			break;
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File target = new File(folder, name);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sampleSize = 1;
		// Example: a 4000x3000 image gives 4000/1=4000, then 4000/2=2000, then 4000/4=1000, which
		// is at most 1280, so sampleSize ends at 4. If the bounds decode fails, outWidth and
		// outHeight are -1 and sampleSize stays 1.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			// 源图片读不出来时不留下旧图片，上传会报失败
			Log.e(TAG, "decode failed: " + srcPath);
			target.delete();
			return target.getPath();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(target);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "save failed: " + e);
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return target.getPath();
	}
}
