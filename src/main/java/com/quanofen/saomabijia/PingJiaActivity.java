/*
 * Lets the user post a review for a scanned product. The name, price and barcode arrive as extras,
 * and a zero or missing price leaves the price box empty so it must be typed in. Submit checks
 * name, price and content in that order and starts AsyncSubmit only when all three are filled. The
 * task sends them with a device tag and App.mCity; if the result is "1", it returns RESULT_OK to
 * the caller and closes.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;

/**
 * Description : 评价
 */

public class PingJiaActivity extends Activity implements View.OnClickListener {
	private ImageView iv_return;
	private TextView tv_title;
	private EditText et_name, et_price, et_content;
	private Button btn_submit;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pingjia);
		App.SetSatus(this);
		// Kept in a field so AsyncSubmit can hand the same intent back through setResult.
		intent = getIntent();
		Bundle bundle = intent.getExtras();

		findViewId();
		// Extras are required here; the name and price boxes stay editable before submitting.
		et_name.setText(bundle.getString("name"));
		String price = bundle.getString("price");
		if (price == null || price.equals("0")) {
			et_price.setText("");
		} else {
			et_price.setText(price);
		}
		// Replaces the "" default and is sent as the first argument of the comment request.
		ean = bundle.getString("ean");
	}

	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_name = (EditText) findViewById(R.id.et_name);
		et_price = (EditText) findViewById(R.id.et_price);
		et_content = (EditText) findViewById(R.id.et_content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		iv_return.setOnClickListener(this);
		tv_title.setText("商品评价");

	}

	String ean = "";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.btn_submit:
			// Only the first empty field gets a toast; nothing is sent until all three pass.
			if (et_name.getText().toString().equals("")) {
				Toast.makeText(this, "商品名称不能为空", Toast.LENGTH_SHORT).show();
			} else if (et_price.getText().toString().equals("")) {
				Toast.makeText(this, "商品价格不能为空", Toast.LENGTH_SHORT).show();
			} else if (et_content.getText().toString().equals("")) {
				Toast.makeText(this, "说点什么吧！", Toast.LENGTH_SHORT).show();
			} else {
				new AsyncSubmit().execute((Void) null);
			}
			break;
		default:
			break;
		}

	}

	private class AsyncSubmit extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The reply is carried from the worker thread to onPostExecute through this field, not
		 * through the Boolean result.
		 */
		Bundle bundle = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String dimei = tm.getDeviceId();
			// Only the last four characters of the device id are kept, which needs an id of at
			// least four characters. The author tag becomes model + "_" + those characters, e.g.
			// model "X1" with an id ending "1234" gives "X1_1234". Devices without telephony
			// report no device id and give "X1_".
			dimei = dimei == null ? "" : dimei.substring(dimei.length() - 4, dimei.length());
			bundle = Network.InsertTXMComment(ean, Build.MODEL
					+ "_" + dimei, et_name.getText().toString(), et_price
					.getText().toString(), et_content.getText().toString(),
					App.mCity);
			// Always true; success or failure is read from the Result and Reason entries of
			// bundle.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// With no reply bundle nothing is shown and the form stays open for another submit.
			if (bundle != null) {
				// Both outcomes toast the server's Reason; only "1" also finishes with RESULT_OK.
				if (bundle.getString("Result").equals("1")) {
					Toast.makeText(PingJiaActivity.this,
							bundle.getString("Reason"), Toast.LENGTH_SHORT)
							.show();
					PingJiaActivity.this.setResult(RESULT_OK, intent);
					PingJiaActivity.this.finish();
				} else {
					Toast.makeText(PingJiaActivity.this,
							bundle.getString("Reason"), Toast.LENGTH_SHORT)
							.show();
				}
			}

		}

	}

}
