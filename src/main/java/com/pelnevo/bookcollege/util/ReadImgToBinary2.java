/*
 * Produces Base64 text for an image, taken from a Bitmap when one is given or otherwise read as
 * raw bytes from a file path.
 */
package com.pelnevo.bookcollege.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadImgToBinary2 {

	/**
	 * 图片转 Base64 文本：有 bitmap 时压缩为 PNG，否则读取 imgPath 文件；失败返回 ""
	 */
	public static String imgToBase64(String imgPath, Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bitmap != null) {
			// PNG is lossless, so the quality value of 100 has no effect. imgPath is not used when
			// a bitmap is given.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} else {
			try {
				InputStream in = new FileInputStream(imgPath);
				try {
					byte[] buffer = new byte[4096];
					int len;
					// The file is copied as is, in 4 KB chunks, without decoding, so its original
					// format is kept.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		}
		// NO_WRAP puts the output on one line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
