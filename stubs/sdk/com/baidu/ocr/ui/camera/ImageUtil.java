/*
 * Stand-in for the Baidu OCR SDK's ImageUtil (stubs/, see README): the file that the camera app
 * writes the photo to and that RecognizeService reads.
 */
package com.baidu.ocr.ui.camera;

import android.content.Context;

import java.io.File;

public class ImageUtil {

	public static File getSaveFile(Context context) {
		return new File(context.getExternalFilesDir(null), "pic.jpg");
	}
}
