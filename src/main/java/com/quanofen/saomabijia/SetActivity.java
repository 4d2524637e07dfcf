/*
 * Settings screen whose rows are all routed through one onClick: clearing the cache directory,
 * opening the store page, about, feedback, refreshing the barcode database and checking for a new
 * app version. Network work runs on the GetSoftVersion and GetUpdateTxm threads. These report back
 * to the UI through mHandler codes: 1/2 show and hide the check dialog, 3 reports the app is up to
 * date, 4 asks to update, 5/10 show download progress, and 12/11 cover the barcode fetch.
 * GetSoftVersion fills URL, version and txtcontent before sending 4, and updateVersion reads them.
 * The runnable saves an APK to sdcard, reports progress, then offers to install it.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomabijia.util.CustomAlertDialog;
import com.quanofen.saomabijia.util.DownloadService;
import com.quanofen.saomabijia.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

public class SetActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_qchc;
	private RelativeLayout rl_about;
	private RelativeLayout rl_yjfk;
	private RelativeLayout rl_jptj;
	private RelativeLayout rl_pingjia;
	private RelativeLayout rl_checknew;
	private ImageView iv_return;
	private TextView tv_title;
	/**
	 * Only assigned in updateVersion; the runnable's progress step formats percentages with it.
	 */
	private DecimalFormat df;
	private RelativeLayout rl_update;
	String fileName;
	private String URL;
	private String txtcontent;
	private TextView tv_imagesize;
	private String isOpenCp;
	private String[] versionInfo;
	private String current_version = "";
	/** 意见反馈在评论服务中的编号 */
	private static final String FEEDBACK_ID = "saomabijia";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity);
		App.SetSatus(SetActivity.this);
		// The file field starts as the cache directory that the clear-cache row deletes; the
		// runnable later reassigns it to the downloaded APK, and both deleteFile and openFile act
		// on whatever it holds at that moment.
		file = getCacheDir();
		findViewId();
		setEvents();
		
	}

	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("设置");
		rl_qchc = (RelativeLayout) findViewById(R.id.rl_qchc);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_yjfk = (RelativeLayout) findViewById(R.id.rl_yjfk);
		rl_jptj = (RelativeLayout) findViewById(R.id.rl_jptj);
		rl_pingjia = (RelativeLayout) findViewById(R.id.rl_pingjia);
		rl_checknew = (RelativeLayout) findViewById(R.id.rl_checknew);
		tv_imagesize = (TextView) findViewById(R.id.tv_imagesize);
		rl_update = (RelativeLayout) findViewById(R.id.rl_update);
	}

	private void setEvents() {
		iv_return.setOnClickListener(this);
		rl_qchc.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_yjfk.setOnClickListener(this);
		rl_jptj.setOnClickListener(this);
		rl_pingjia.setOnClickListener(this);
		rl_checknew.setOnClickListener(this);
		rl_update.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;

		case R.id.rl_qchc:
			new AlertDialog.Builder(SetActivity.this).setTitle("温馨提示")
					.setMessage("是否清除所有缓存？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (file.exists()) {
								try {
									deleteFile(file);
									Toast.makeText(SetActivity.this, "缓存清理完成",
											Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(SetActivity.this, "缓存清理失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}).setNegativeButton("取消", null).create().show();
			break;

		case R.id.rl_pingjia:
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("market://details?id=com.quanofen.saomabijia")));
			break;
		case R.id.rl_about:
			Intent intent = new Intent(SetActivity.this,
					AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_yjfk:
			Intent feedback = new Intent(SetActivity.this, PinglunActivity.class);
			feedback.putExtra("title", "意见反馈");
			feedback.putExtra("id", FEEDBACK_ID);
			// The same identifier is sent under both "id" and "videoid".
			feedback.putExtra("videoid", FEEDBACK_ID);
			startActivity(feedback);
			break;
		case R.id.rl_update:
			// Each tap starts a new thread, so repeated taps run several fetches at once.
			GetUpdateTxm getUpdateTxm=new GetUpdateTxm();
			getUpdateTxm.start();
			break;
		case R.id.rl_checknew:
			GetSoftVersion getSoftVersion = new GetSoftVersion();
			getSoftVersion.start();
			break;
		}
	}
	 File file = null;
	 
	/**
	 * Deletes depth first, removing every child before its directory, because a directory can only
	 * be deleted once empty: for cache/a/b.txt it removes b.txt, then a, then cache.
	 */
	public void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}

	/**
	 * The two version strings only feed the message; the download itself uses the URL and version
	 * fields.
	 */
	private void updateVersion(String oldVersion, String newVersion) {
		df = new DecimalFormat("#.#");
		final CustomAlertDialog update = new CustomAlertDialog(
				SetActivity.this) {
			// Pressing the right button starts DownloadService with the download URL and version
			// read from the fields.
			public void onRightBtnClick() {
				super.onRightBtnClick();
				Intent intent = new Intent(SetActivity.this,
						DownloadService.class);
				intent.putExtra("downloadUrl", URL);
				intent.putExtra("version", version);
				startService(intent);
			}
		};
		update.setCanceledOnTouchOutside(false);
		// Semicolons in the change notes become line breaks, so "a;b" is shown as "a;" and "b" on
		// separate lines.
		update.setMsg("当前版本:" + oldVersion + ", 有新版本:" + newVersion
				+ ", 是否更新？\r\n \r\n更新内容:\r\n"
				+ txtcontent.replace(";", ";\r\n"));
		update.show();
	}

	private class GetSoftVersion extends Thread {
		public void run() {
			// Code 1 makes the UI thread show the progress dialog before the blocking network
			// call; code 2 closes it once the call returns, whatever the outcome.
			mHandler.sendEmptyMessage(1);
			Bundle bundle = Network
					.getSoftVersion("http://updates.example/app/version.txt");
			mHandler.sendEmptyMessage(2);

			if (bundle != null) {
				// A Result of "0" ends the check with no further message, so the user only sees
				// the dialog close.
				if (bundle.getString("Result").equals("0")) {
					return;
				}

				// From the reads below: [0] new version, [1] download URL, [2] change notes, [3]
				// the "1"/other flag for App.isShowCp, [4] barcode database version, and [5] a
				// type value passed to App.updateType.
				versionInfo = bundle.getStringArray("versionInfo");
				URL = versionInfo[1];
				version = versionInfo[0];
				txtcontent = versionInfo[2];
				if (versionInfo.length > 4) {// 说明有 isOpenCp
					isOpenCp = versionInfo[3];
					App.isShowCp = isOpenCp.equals("1");
					try {
						// If the server's database version is not a number, the download is
						// triggered anyway by the catch below; a bad local version is caught
						// inside and triggers nothing.
						int netVersion = Integer.parseInt(versionInfo[4]);
						if (Util.isTxmFileExists()) {
							try {
								int localVersion = Integer
										.parseInt(Util.getTxmVersion());
								// For example, server 5 and local 3 sends message 0, and
								// mUpdateTxmHandler then starts a GetUpdateTxm thread.
								if(netVersion>localVersion){
									//提示下载数据库
									mUpdateTxmHandler.sendEmptyMessage(0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						} else {
							// 下载文件并提示
							mUpdateTxmHandler.sendEmptyMessage(0);
						}
					} catch (NumberFormatException e) {
						//提示下载数据库
						mUpdateTxmHandler.sendEmptyMessage(0);
						e.printStackTrace();
					}
				}
				
				if (versionInfo.length == 6) {
					App.updateType(SetActivity.this, versionInfo[5]);
				}

				PackageManager packageManager = getPackageManager();
				PackageInfo packInfo = null;
				try {
					packInfo = packageManager.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				current_version = packInfo.versionName;
				// split takes a regex, so the dot is escaped; an unescaped "." would match every
				// character and leave no parts.
				String[] array_current_version = current_version.split("\\.");
				String[] array_version = version.split("\\.");
				// A part that is not a number is logged and stays 0.
				int version_main = 0, version_minor = 0, version_security = 0;
				try {
					version_main = Integer.valueOf(array_current_version[0]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					version_minor = Integer.valueOf(array_current_version[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					version_security = Integer.valueOf(array_current_version[2]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Compares major, then minor, then patch, and stops at the first difference.
				// Current 1.2.3 against server 1.2.5 reaches the patch step, where 3 < 5 sends 4
				// (offer update); current 1.3.0 against 1.2.9 sends 3 at the minor step.
				if (version_main < Integer.valueOf(array_version[0])) {
					mHandler.sendEmptyMessage(4);
					return;
				} else if (version_main > Integer.valueOf(array_version[0])) {
					mHandler.sendEmptyMessage(3);
					return;
				} else {
					if (version_minor < Integer.valueOf(array_version[1])) {
						mHandler.sendEmptyMessage(4);
						return;
					} else if (version_minor > Integer.valueOf(array_version[1])) {
						mHandler.sendEmptyMessage(3);
						return;
					} else {
						// 当前版本不低于最新版本时提示已是最新版本
						if (version_security >= Integer
								.valueOf(array_version[2])) {
							mHandler.sendEmptyMessage(3);
							return;
						}
						mHandler.sendEmptyMessage(4);
					}
				}
			}
		}
	}

	/**
	 * Created during field setup on the UI thread, so handleMessage runs there even when the
	 * messages come from worker threads. The one progressDialog reference is shared by codes 1, 5
	 * and 12, and each show replaces it.
	 */
	private Handler mHandler = new Handler() {
		ProgressDialog progressDialog;

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				progressDialog = ProgressDialog.show(SetActivity.this, "提示",
						"正在检测最新版本...", true, true);
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 2:
				if (progressDialog != null)
					progressDialog.dismiss();
				break;
			case 3:// 当前版本已经是最新版本，不需要更新
				if (progressDialog != null)
					progressDialog.dismiss();
				Toast.makeText(SetActivity.this, "您的版本已经是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				updateVersion(current_version, version);
				break;
			case 5:
				progressDialog = ProgressDialog.show(SetActivity.this, "提示",
						"正在下载新版本...", true, true);

				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 10:
				Bundle headerData = msg.getData();
				// The percentage string the runnable formats with df.
				String loadFileSize = headerData.getString("size");
				if (progressDialog != null)
					progressDialog.setMessage("正在下载新版本...(" + loadFileSize
							+ "%)");
				break;
			case 11:// 获取到最新的条形码号时
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle=msg.getData();
				String txm=bundle.getString("txm");
				// Same null-or-empty test that GetUpdateTxm uses before writing the file, so
				// "更新成功" shows only when the file was rewritten.
				if(txm!=null&&!txm.equals("")){
					Toast.makeText(SetActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(SetActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 12:
				progressDialog = ProgressDialog.show(SetActivity.this, "提示",
						"正在检测更新条形码库...", true, true);
				progressDialog.setCanceledOnTouchOutside(false);
				break;

			default:
				break;
			}
		};
	};

	private String version = "";

	/**
	 * Ignores the message contents; any message starts a barcode fetch, which lets GetSoftVersion
	 * trigger one by way of the UI thread.
	 */
	private Handler mUpdateTxmHandler = new Handler() {
		public void handleMessage(Message msg) {
			 GetUpdateTxm getUpdateTxm=new GetUpdateTxm();
			 getUpdateTxm.start();
		};
	};
	
	private class GetUpdateTxm extends Thread{
		@Override
		public void run() {
			mHandler.sendEmptyMessage(12);
			String txm=Network.getNewTxm("http://updates.example/app/txm.txt");
			Message msg=new Message();
			msg.what=11;
			Bundle bundle=new Bundle();
			bundle.putString("txm", txm);
			msg.setData(bundle);
			// The old local file is deleted and replaced only when the fetch returned content, so
			// a failed fetch keeps the existing data.
			if(txm!=null&&!txm.equals("")){
				Util.deleteTxmFile();
				Util.writeToSDcardFile(txm);
			}
			mHandler.sendMessage(msg);
		}
	}
	double count = 0;
	/**
	 * Result flag read in the finally block to pick the success or failure dialog.
	 */
	boolean ifTrue = false;

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Gives this worker thread a message queue; Looper.loop in the finally block then runs
			// it. prepare throws if the thread already has a looper, so the runnable needs a fresh
			// thread.
			Looper.prepare();
			mHandler.sendEmptyMessage(5);
			ifTrue = false;
			// For version "1.2.5" the name is "查查条形码比价+1.2.5.apk".
			fileName = "查查条形码比价" + "+" + version + ".apk";
			File tmpFile = new File("//sdcard");
			if (!tmpFile.exists()) {
				tmpFile.mkdir();
			}
			file = new File("//sdcard//" + fileName);
			try {
				URL url = new URL(URL);
				try {
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					InputStream is = conn.getInputStream();

					FileOutputStream fos = new FileOutputStream(file);

					int length = conn.getContentLength();
					float countLoadFile = 0;
					int total = 0;
					// Reads 1024 bytes at a time and sends a progress message every 100 reads,
					// about every 100 KB. The percent is bytes read / content length * 100, so
					// 512000 of 1024000 bytes gives "50".
					byte[] buf = new byte[1024];
					conn.connect();
					count = 0;
					// A status of 400 or more skips the read loop entirely.
					if (conn.getResponseCode() >= 400) {
						Toast.makeText(SetActivity.this, "连接超时",
								Toast.LENGTH_SHORT).show();
						Log.i("time", "time exceed");
					} else {
						while (count <= 100 && null != is) {
							int numRead = is.read(buf);
							if (numRead <= 0) {
								break;
							} else {
								fos.write(buf, 0, numRead);
								countLoadFile += numRead;
								total++;

								if (total == 100) {
									total = 0;
									Message msg = new Message();
									msg.what = 10;
									Bundle bundle = new Bundle();
									float percent = countLoadFile
											/ length * 100;
									// 把百分比放入到Bundle中
									bundle.putString(
											"size",
											df.format(percent));

									msg.setData(bundle);
									mHandler.sendMessage(msg);
								}
							}
						}
					}
					conn.disconnect();
					fos.close();
					is.close();
					ifTrue = true;
				} catch (IOException e) {
					e.printStackTrace();
					ifTrue = false;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				ifTrue = false;
			} finally {
				mHandler.sendEmptyMessage(2);
				isAnZhang(ifTrue);
				Looper.loop();
			}

		}
	};

	/**
	 * Does nothing once the activity is finishing, since a dialog cannot be shown on a window that
	 * is going away.
	 */
	private void isAnZhang(boolean isTrue) {
		if (!this.isFinishing()) {
			if (isTrue) {
				System.out.print("OK");
				new AlertDialog.Builder(SetActivity.this).setTitle("提示")
						.setMessage("下载完成，已保存为sdcard/" + fileName + "，是否安装?")
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Uses the file field, which the runnable pointed at the saved
								// APK.
								openFile(file);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

				System.out.print("NO");
			} else {
				new AlertDialog.Builder(SetActivity.this).setTitle("提示")
						.setMessage("下载失败，请重新下载")
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
			}

		}
	}

	/**
	 * 打开文件
	 */
	public void openFile(File file) {
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		// The APK MIME type with a file URI hands the file to whichever app handles package
		// installs; NEW_TASK starts it in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		String type = "application/vnd.android.package-archive";
		// 设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(file), type);
		// 跳转
		startActivity(intent);
	}

}
