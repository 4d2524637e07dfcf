/*
 * Lets the user write a comment for the video whose id arrives in the launching intent's "videoid"
 * extra, then sends it to the server. The username field is prefilled from shared preferences, or
 * else from a name built from the device model and IMEI tail, and is saved back when the activity
 * is destroyed. A valid submit click starts a worker thread that posts the comment with the
 * current location and reports back to a main-thread handler with message codes 0, 1 and 2.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;

public class SubmitCommentActivity extends Activity implements
		OnClickListener {

	private ImageView iv_return;
	private TextView tv_title;
	private Button btn_finish;

	private EditText et_username, et_content;

	private Editor editor;
	private SharedPreferences sp;

	String videoid;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.submitcomment_activity);
		// The launching intent must carry extras with a "videoid" string, which is sent with each
		// comment.
		videoid = this.getIntent().getExtras().getString("videoid");
		sp = this.getSharedPreferences("nnanews", MODE_PRIVATE);
		editor = sp.edit();
		findViewId();
		setEvents();
	}

	private void findViewId() {
		et_username = (EditText) findViewById(R.id.et_username);
		et_content = (EditText) findViewById(R.id.et_content);
		// A saved name wins; otherwise, on model X with an IMEI ending 1234, the default is the
		// prefix followed by X1234.
		et_username.setText(sp.getString("username", "用户" + android.os.Build.MODEL + getImei()));
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_finish = (Button) findViewById(R.id.btn_finish);
	}

	// 获取手机imei号后4位
	private String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // 获取系统服务
		String imei = telephonyManager.getDeviceId(); // 获取imei
		// devices without telephony report no device id
		if (imei == null) {
			return "";
		}
		// An id ending in 5678 gives "5678"; ids of four or fewer characters are returned whole.
		if (imei.length() > 4) {
			imei = imei.substring(imei.length() - 4, imei.length());
		}
		return imei;
	}

	private void setEvents() {
		iv_return.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// 记忆用户名
		super.onDestroy();
		editor.putString("username", et_username.getText().toString());
		editor.commit();
	}

	// 按钮点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.btn_finish:
			if (et_username.getText().toString().equals("")) {
				Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
			} else if (et_content.getText().toString().equals("")) {
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			} else if (et_content.getText().toString().trim().length() > 140) {
				Toast.makeText(this, "内容不能超过140个字", Toast.LENGTH_SHORT).show();
			} else {
				// The request blocks, so it runs off the main thread; each valid click starts a
				// new thread.
				submitPinglun = new SubmitPinglun();
				submitPinglun.start();
			}
			break;
		}
	}

	private SubmitPinglun submitPinglun;

	private class SubmitPinglun extends Thread {
		public void run() {
			// Shows the progress dialog before the blocking request begins.
			handler.sendEmptyMessage(0);
			BDLocation myLocation = App.getBdLocation();
			String strLatLon = "";
			if (myLocation != null) {
				// Sent as "latitude,longitude", or as an empty string when no location is known.
				strLatLon = myLocation.getLatitude() + "," +myLocation.getLongitude(); // 获取地理位置
			}
			// Only a "Result" of "1" counts as success; any other value sends code 2.
			if (Network.InsertComment(
					et_username.getText().toString(), et_content.getText()
							.toString().trim(), videoid,strLatLon).getString("Result").equals("1"))
				handler.sendEmptyMessage(1);
			else
				handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Created on the main thread, so dialog, toast and finish calls made on behalf of the worker
	 * run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog = ProgressDialog.show(
						SubmitCommentActivity.this, "", "正在提交数据", true, true);
				// The back key can still cancel the dialog, but touching outside it cannot.
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 1:
				if (progressDialog != null)
					progressDialog.dismiss();
				// Hands the launching intent back with RESULT_OK so the caller can react to the
				// posted comment.
				Intent intent = SubmitCommentActivity.this.getIntent();
				SubmitCommentActivity.this.setResult(RESULT_OK, intent);
				SubmitCommentActivity.this.finish();
				break;
			case 2:
				if (progressDialog != null)
					progressDialog.dismiss();
				Toast.makeText(SubmitCommentActivity.this, "提交失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
}
