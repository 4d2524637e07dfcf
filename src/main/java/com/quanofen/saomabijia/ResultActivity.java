/*
 * Product screen for one barcode. It reads the barcode from the intent, plus the stored name,
 * price and place for a history entry. It stacks the goods list and a hidden comments fragment in
 * one container and starts LookupTask. The task queries the barcode service in the background for
 * fresh scans only. Then, on the main thread, it fills the three text views, saves a fresh scan as
 * a history row, and hands name and barcode to both fragments. A review returned with RESULT_OK
 * reloads the comments.
 */
package com.quanofen.saomabijia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quanofen.saomabijia.frag.FrgComments;
import com.quanofen.saomabijia.frag.FrgTbList;
import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomiaobijia.db.AccessInfo;
import com.quanofen.saomiaobijia.db.InfoHelper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 商品结果：名称、价格、产地，下方为淘宝比价与商品评论两页
 */
public class ResultActivity extends FragmentActivity implements View.OnClickListener {

	public interface UpdateTaoBao {
		void LoadTBdata(String goodsName, String ean);
	}

	/**
	 * frgComments is cast to this interface, so the fragment from FrgComments.newInstance has to
	 * implement it or the cast throws ClassCastException.
	 */
	public interface UpdateComments {
		void LoadComments(String number, String goodsname);
	}

	/** 条码查询服务的口令（占位设置） */
	public static String GTIN_PASS = "YOUR_GTIN_PASS";
	private static final int REQUEST_PINGJIA = 1;

	private TextView tv_name, tv_price, tv_place;
	private FrgTbList frgTbList;
	private Fragment frgComments;
	private String number;
	/**
	 * Empty until filled from history extras or the lookup; onPostExecute treats an empty name or
	 * price as not found.
	 */
	private String name = "";
	private String price = "";
	private String place = "";
	private boolean isLiShi;

	/**
	 * 条码是否在下载的条形码库中
	 */
	public static boolean isHas(String[] txm, String ean) {
		// A null array or barcode gives false; otherwise this is an exact string match over every
		// entry.
		if (txm != null && ean != null) {
			for (String t : txm) {
				if (ean.equals(t)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_activity);
		App.SetSatus(this);
		Bundle bundle = getIntent().getExtras();
		number = bundle.getString("number");
		isLiShi = bundle.getBoolean("islishi");
		if (isLiShi) {
			name = bundle.getString("name");
			price = bundle.getString("price");
			place = bundle.getString("palce");
		}
		((TextView) findViewById(R.id.tv_title)).setText(number);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_place = (TextView) findViewById(R.id.tv_place);
		int[] ids = { R.id.iv_return, R.id.btn_pingjia, R.id.btn_moreshop,
				R.id.btn_taobao, R.id.btn_comments };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}

		frgTbList = new FrgTbList();
		frgComments = FrgComments.newInstance(number);
		// Both fragments share fl_content. The comments one is added hidden, so the goods list
		// shows first and the tab buttons only toggle visibility without recreating either.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fl_content, frgTbList)
				.add(R.id.fl_content, frgComments).hide(frgComments).commit();
		// 结果回到主线程时两个页面的视图已经创建
		new LookupTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.btn_pingjia:
			Intent pingjia = new Intent(this, PingJiaActivity.class);
			pingjia.putExtra("ean", number);
			pingjia.putExtra("name", name);
			pingjia.putExtra("price", price);
			// The request code lets onActivityResult reload the comments once a review comes back
			// with RESULT_OK.
			startActivityForResult(pingjia, REQUEST_PINGJIA);
			break;
		case R.id.btn_moreshop:
			Intent shop = new Intent(this, MoreShopActivity.class);
			shop.putExtra("ean", number);
			startActivity(shop);
			break;
		case R.id.btn_taobao:
			// Show and hide keep both fragments and their loaded data alive across tab switches.
			getSupportFragmentManager().beginTransaction().show(frgTbList)
					.hide(frgComments).commit();
			break;
		case R.id.btn_comments:
			getSupportFragmentManager().beginTransaction().show(frgComments)
					.hide(frgTbList).commit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PINGJIA && resultCode == RESULT_OK) {
			((UpdateComments) frgComments).LoadComments(number, name);
		}
	}

	private class LookupTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// History entries already carry their fields, so only fresh scans reach the network.
			if (!isLiShi) {
				try {
					// A null stream leaves name empty, which later shows as not found.
					InputStream input = Network.JsonData(number, GTIN_PASS);
					if (input != null) {
						JSONObject product = new JSONObject(
								Network.inputStreamTOString(input, "UTF-8"));
						// optString yields an empty string for a missing key, keeping the
						// empty-means-not-found rule.
						name = product.optString("name");
						price = product.optString("price");
						place = product.optString("place");
					}
				} catch (Exception e) {
					// Network or JSON errors keep whatever fields were set before the failure.
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Example: name 可口可乐 with price 3.00 shows ￥3.00; an empty price shows nothing.
			tv_name.setText(name.equals("") ? "未查到该商品" : name);
			tv_price.setText(price.equals("") ? "" : "￥" + price);
			tv_place.setText(place);
			if (!isLiShi) {
				// The current time in milliseconds becomes both the row id and the image name.
				// Type "1" is the type product scans are saved with.
				String id = String.valueOf(System.currentTimeMillis());
				AccessInfo accessInfo = new AccessInfo();
				accessInfo.setSaoMaID(id);
				accessInfo.setSaoMaImageName(id);
				accessInfo.setSaoMaType("1");
				accessInfo.setSaoMaTypeContent(number);
				accessInfo.setSaoMaContent(name);
				accessInfo.setSaoMaTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				accessInfo.setSaoMaPrice(price);
				accessInfo.setSaoMaPlace(place);
				new InfoHelper(ResultActivity.this).create(accessInfo);
			}
			// Both fragments get the final name, which is empty when nothing was found, and each
			// decides how to show that.
			frgTbList.LoadTBdata(name, number);
			((UpdateComments) frgComments).LoadComments(number, name);
		}
	}
}
