/*
 * Runs on the IntentService worker thread. It streams the URL in the downloadUrl extra into
 * saomabijia_<version>.apk under the app download directory, then opens the package installer on
 * that file. Any failure shows a toast on the main thread and skips the install.
 */
package com.quanofen.saomabijia.util;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quanofen.saomabijia.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本APK到App.getDownloadDir()，完成后打开安装界面
 */
public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String downloadUrl = intent.getStringExtra("downloadUrl");
		String version = intent.getStringExtra("version");
		File dir = new File(App.getDownloadDir());
		// The result is ignored. An existing directory is fine, and a directory that cannot be
		// made surfaces when the file is opened below.
		dir.mkdirs();
		File apk = new File(dir, "saomabijia_" + version + ".apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.close();
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			// Toasts need a Looper thread, so the message is posted to the main looper from this
			// worker.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "下载失败，请重新下载", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		// Started from a service rather than an activity, so the new-task flag is needed.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		startActivity(install);
	}
}
