/*
 * Shows the stores selling one product. The barcode passed as the "ean" extra is put into a query
 * URL, and GetGoodsAsyncTask fetches it off the main thread, parses the JSON array into row maps
 * and hands them to MyShopAdapter. The task switches the layout between three states: the list,
 * the no-data panel and the error panel. The error panel also works as a retry button that runs a
 * fresh task on the same url. Tapping a row opens WebViewActivity with that row's goods_url.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomabijia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreShopActivity extends Activity implements View.OnClickListener {
	private ImageView iv_return;
	private TextView tv_title;
	private ListView lv_shop;
	private LinearLayout ll_error, ll_nodata;
	private ProgressDialog pd;
	/**
	 * Request URL built once in onCreate; the first load and every retry both read it.
	 */
	private String url;

	/**
	 * Rows from the last parse, each keyed img, goods_name, seller_name, goods_code, goods_url and
	 * price, with String values.
	 */
	private ArrayList<HashMap<String, Object>> mapList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moreshop);
		findViewId();
		// 获取传递过来的参数
		Bundle bundle = this.getIntent().getExtras();
		// Without extras no url is built and no load starts.
		if (bundle != null) {
			// The current time goes into the trailing _ parameter, so each request URL differs
			// even for the same barcode.
			long time = System.currentTimeMillis();
			String ean = bundle.getString("ean");
			url = "http://data.kuaipai.cn/sphinx/dataunion_product_seller?kws="
					+ ean + "&kws1=&o=0&l=100&m=200&c=200&_=" + time;
			// 异步加载值
			GetGoodsAsyncTask getGoodsAsyncTask = new GetGoodsAsyncTask();
			getGoodsAsyncTask.execute((Void) null);
		}
	}

	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_title = (TextView) findViewById(R.id.tv_title);
		lv_shop = (ListView) findViewById(R.id.lv_shop);
		ll_error = (LinearLayout) findViewById(R.id.ll_error);
		ll_nodata = (LinearLayout) findViewById(R.id.ll_nodata);
		iv_return.setOnClickListener(this);
		ll_error.setOnClickListener(this);
		tv_title.setText("精品商店");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.ll_error:
			// Retry needs a new task instance because an AsyncTask can be executed only once.
			GetGoodsAsyncTask getGoodsAsyncTask = new GetGoodsAsyncTask();
			getGoodsAsyncTask.execute((Void) null);
			break;
		default:
			break;
		}

	}

	private class GetGoodsAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both panels are hidden before each load so a retry does not leave the previous error
			// or empty state showing.
			ll_error.setVisibility(View.GONE);
			ll_nodata.setVisibility(View.GONE);
			// The back key can cancel the dialog but a touch outside cannot; cancelling only
			// closes the dialog, and the request still finishes and onPostExecute still updates
			// the views.
			pd = ProgressDialog.show(MoreShopActivity.this, "", "正在加载中...",
					true, true);
			pd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			return Network.executeTaobaoHttpGet(url);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// A null body means the fetch failed and shows the error panel; a body that parses to
			// no rows shows the no-data panel and a toast instead.
			if (result != null) {
				mapList = getListByJSON(result);
				if (mapList != null && mapList.size() > 0) {
					ll_error.setVisibility(View.GONE);
					lv_shop.setVisibility(View.VISIBLE);
					ll_nodata.setVisibility(View.GONE);
					MyShopAdapter myShopAdapter = new MyShopAdapter(
							MoreShopActivity.this, mapList);
					lv_shop.setAdapter(myShopAdapter);
					// The adapter is also the click listener, so a clicked position is looked up
					// in the same list it displays.
					lv_shop.setOnItemClickListener(myShopAdapter);
				} else {
					lv_shop.setVisibility(View.GONE);
					ll_nodata.setVisibility(View.VISIBLE);
					Toast.makeText(MoreShopActivity.this, "暂无更多商店",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				ll_error.setVisibility(View.VISIBLE);
				lv_shop.setVisibility(View.GONE);
			}

		}

		/**
		 * 解析 ArrayList
		 * 
		 * @param strJson
		 */
		private ArrayList<HashMap<String, Object>> getListByJSON(String strJson) {
			// Each element must be an object with all six fields. On the first JSONException
			// parsing stops and the rows collected so far are returned; for example, if the third
			// element lacks price, the list holds two rows. Text that is not a JSON array gives an
			// empty list.
			ArrayList<HashMap<String, Object>> al = new ArrayList<HashMap<String, Object>>();

			try {
				JSONArray jay = new JSONArray(strJson);
				for (int i = 0; i < jay.length(); i++) {
					JSONObject ob = (JSONObject) jay.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("img", ob.getString("seller_logo"));
					map.put("goods_name", ob.getString("goods_name"));
					map.put("seller_name", ob.getString("seller_name"));
					map.put("goods_code", ob.getString("goods_code"));
					map.put("goods_url", ob.getString("goods_url"));
					map.put("price", ob.getString("price"));
					al.add(map);
				}

				return al;

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return al;
		}
	}

	/**
	 * Description : 自定义适配器
	 */
	private class MyShopAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		Context mCtx;
		ImageLoader imgLoads;
		ArrayList<HashMap<String, Object>> mapList;

		public MyShopAdapter(Context ctx,
				ArrayList<HashMap<String, Object>> list) {
			imgLoads = new ImageLoader();
			mapList = list;
			mCtx = ctx;
		}

		public int getCount() {
			return mapList.size();
		}

		public Object getItem(int position) {
			return mapList.get(position);
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder hold;
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				// 导入布局并赋值给convertview
				convertView = LayoutInflater.from(mCtx).inflate(
						R.layout.listitem_moreshop, null);
				// 初始化内部组件
				hold = new ViewHolder();
				hold.img_shop = (ImageView) convertView
						.findViewById(R.id.img_shop);
				hold.tv_goodname = (TextView) convertView
						.findViewById(R.id.tv_goodname);
				hold.tv_goodprice = (TextView) convertView
						.findViewById(R.id.tv_goodprice);
				// 为view设置标签
				convertView.setTag(hold);
			} else {
				// 取出holder
				hold = (ViewHolder) convertView.getTag();
			}
			// Image, name and price are set on every call because a recycled row still shows the
			// previous item's values.
			HashMap<String, Object> map = mapList.get(position);
			// 设置内部组件的展示
			imgLoads.loadImage(map.get("img").toString(), this, hold.img_shop);
			hold.tv_goodname.setText(map.get("goods_name").toString());
			// The raw price string gets a yuan sign in front, e.g. "12.50" is shown as "￥12.50".
			hold.tv_goodprice.setText("￥" + map.get("price").toString());
			return convertView;
		}

		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			Intent intent = new Intent(MoreShopActivity.this,
					WebViewActivity.class);
			// goods_url is passed unchanged under the "url" extra.
			intent.putExtra("url", mapList.get(position).get("goods_url")
					.toString());
			MoreShopActivity.this.startActivity(intent);
		}

		public class ViewHolder {
			public ImageView img_shop;
			public TextView tv_goodname;
			public TextView tv_goodprice;

		}
	}
}
