/*
 * Helpers for the file txm.txt in the app's download directory, plus opening a link in a browser
 * and copying text to the clipboard. writeToSDcardFile appends to that file. getTxm and
 * getTxmVersion each read the whole file back and split it on ":". The part before the first colon
 * is returned as the version and the part after it as the value.
 */
package com.quanofen.saomabijia.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quanofen.saomabijia.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

	public static final String dir = "BiJia";
	public final static String Path = "txm.txt";

	/**
	 * Appends to the file instead of overwriting it, so every call adds to the existing content.
	 * Failures are only logged.
	 */
	public static void writeToSDcardFile(String fileContent) {
		try {
			// mkdir creates only the last directory level, so this step needs the parent of the
			// download directory to exist already.
			File destDir = new File(App.getDownloadDir());
			if (!destDir.exists()) {
				destDir.mkdir();
			}
			File myFile = new File(destDir + File.separator + Path);
			if (!myFile.exists()) {
				myFile.createNewFile();
			}
			FileOutputStream outStream = new FileOutputStream(myFile, true);
			try {
				outStream.write(fileContent.getBytes());
			} finally {
				outStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static boolean isTxmFileExists() {
		File destDir = new File(App.getDownloadDir() + "/" + Path);
		return destDir.exists();
	}

	public static void deleteTxmFile() {
		File destDir = new File(App.getDownloadDir() + "/" + Path);
		if (destDir.exists()) {
			destDir.delete();
		}
	}

	public static String getTxm() {
		File destDir = new File(App.getDownloadDir() + "/" + Path);
		if (!destDir.exists()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(destDir);
			int temp = 0;
			// Each byte is cast straight to a char, so only single-byte text comes back intact. A
			// multi-byte character comes back as separate chars.
			while ((temp = fis.read()) != -1) {
				sb.append((char) temp);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}
		String content = sb.toString();
		String[] str = content.split(":");
		// For example, content "3:690123" splits to ["3","690123"] and returns "690123". Content
		// with no colon gives one piece and returns "". Text after a second colon is dropped.
		return (str == null || str.length <= 1) ? "" : str[1];
	}

	public static String getTxmVersion() {
		File destDir = new File(App.getDownloadDir() + "/" + Path);
		if (!destDir.exists()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(destDir);
			int temp = 0;
			while ((temp = fis.read()) != -1) {
				sb.append((char) temp);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}
		String content = sb.toString();
		String[] str = content.split(":");

		// split drops trailing empty pieces. So only content made of nothing but colons, such as
		// "::", gives length 0 and the default "1". An empty file gives [""] and returns "".
		return (str == null || str.length <= 0) ? "1" : str[0];
	}

	private static void close(FileInputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用浏览器打开链接
	 * 
	 * @param ctx
	 * @param url
	 */
	public static void turnLLQ(Context ctx, String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starts the activity from the given context, and the system picks an app that can view
		// this URI.
		ctx.startActivity(intent);
	}

	public static void copyTojqb(String txt, Context mCtx) {
		ClipboardManager cm = (ClipboardManager) mCtx
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(txt);
	}

}
