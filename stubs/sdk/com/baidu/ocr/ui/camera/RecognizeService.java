/*
 * Stand-in for the Baidu OCR SDK's RecognizeService (stubs/, see README): general text
 * recognition done on this machine by Debian's tesseract (chi_sim). The lines it reads come back
 * on the main thread as {"words_result":[{"words":line},...]}.
 */
package com.baidu.ocr.ui.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecognizeService {

	public interface ServiceListener {
		void onResult(String result);
	}

	public static void recGeneralBasic(Context ctx, final String filePath,
			final ServiceListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				JSONArray words = new JSONArray();
				String result;
				try {
					Process p = new ProcessBuilder("tesseract", filePath, "stdout", "-l", "chi_sim")
							.redirectErrorStream(false).start();
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					for (String line; (line = reader.readLine()) != null;) {
						if (!line.trim().equals("")) {
							words.put(new JSONObject().put("words", line.trim()));
						}
					}
					p.waitFor();
					result = new JSONObject().put("words_result_num", words.length())
							.put("words_result", words).toString();
				} catch (Exception e) {
					result = "{\"error_msg\":\"" + e.getMessage() + "\"}";
				}
				final String answer = result;
				main.post(new Runnable() {
					public void run() {
						listener.onResult(answer);
					}
				});
			}
		}.start();
	}
}
