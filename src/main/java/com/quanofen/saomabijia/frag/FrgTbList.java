/*
 * Shows a paged list of Taobao goods for a scanned product and can fall back to a web page for the
 * barcode. LoadTBdata starts GetGoodsListAsyncTask for the first page. Pull-to-refresh repeats
 * that fetch, and the footer button or scrolling to the end runs loadMoreData on a worker thread,
 * which hands each page to mHandler on the main thread. These paths share arraylist, mCurPage,
 * pageCount and isFinishMore, and each first-page load replaces arraylist so that pages still in
 * flight for the old list are dropped. When no goods are shown, init loads the H5 page, whose
 * script reports back through InJavaScriptLocalObj and may trigger reloads.
 */
package com.quanofen.saomabijia.frag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.App;
import com.quanofen.saomabijia.ResultActivity;
import com.quanofen.saomabijia.WebViewActivity;
import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomabijia.util.GetTaobaoUrl;
import com.quanofen.saomabijia.util.GoodsListImageAndTextListAdapter;
import com.quanofen.saomabijia.util.MyListView;
import com.quanofen.saomabijia.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host screen passes the product name and barcode in through LoadTBdata. onCreateView builds
 * the widgets and listeners once per fragment instance and reuses them afterwards.
 */
public class FrgTbList extends Fragment implements View.OnClickListener,
		ResultActivity.UpdateTaoBao {
	/**
	 * Inflated on the first onCreateView only. Later calls detach it from its old parent and
	 * return it again.
	 */
	View rootView;
	private MyListView lv_taobao;
	private TextView tv_notaobao;
	private LinearLayout ll_progress;
	/**
	 * Replaced by a new task for each search, since an AsyncTask instance can run only once.
	 */
	GetGoodsListAsyncTask getGoodsListAsyncTask;
	/**
	 * The search keyword. Each first-page fetch rewrites it in place to keep only characters from
	 * U+4E00 to U+9FA5, so later page requests send the already stripped name.
	 */
	String goodsname;
	/**
	 * Barcode from LoadTBdata. It is appended to the H5 URL in init and passed with txm to
	 * ResultActivity.isHas to decide on the web fallback.
	 */
	String ean;
	/**
	 * Split on commas once in onCreateView. When ResultActivity.isHas returns true for it and ean,
	 * the web fallback is skipped.
	 */
	String[] txm;

	/**
	 * Rows shown by the adapter, one map per item with keys name, img2, url, price, originalPrice,
	 * area and act. A new instance is created on each successful first-page parse, and mHandler
	 * compares it by identity with the list a load-more started with.
	 */
	private ArrayList<HashMap<String, Object>> arraylist;
	private GoodsListImageAndTextListAdapter goodslistadapter;

	/**
	 * Formats the current time for every request URL built by GetTaobaoUrl.GetTaoBaoQing.
	 */
	SimpleDateFormat sdf;

	String di = "total_sales_aes";
	String gao = "total_sales_des";
	/**
	 * moren is the sort value passed with every request in this class.
	 */
	String moren = "tk_total_sales_des";

	private static final String ARG_NAME = "arg_name";// 自定义参数

	/**
	 * Set by the refresh worker and cleared in its onPostExecute.
	 */
	private boolean isShuaXinSuccess;// 是否下拉刷新成功
	/**
	 * Set in onScroll and compared with the adapter count in onScrollStateChanged to detect that
	 * the end of the list is visible.
	 */
	private int lastVisibleIndex;// 最后一个项目索引

	private WebView webview;
	private LinearLayout ll_web;
	private LinearLayout ll_taobao_list;
	private ProgressBar pb;
	private TextView cprogressbar;

	/**
	 * 淘宝
	 */
	public Button bt;
	/**
	 * Footer holding the load button bt and the spinner pg. It stays attached only while mCurPage
	 * differs from pageCount.
	 */
	public View moreView;
	public RelativeLayout pg;
	/**
	 * Computed from total_results. It keeps its previous value, 0 at first, when that count does
	 * not parse.
	 */
	public int pageCount;// 总页数
	/**
	 * Number of pages already in arraylist. Each first-page load resets it to 1, and loadMoreData
	 * requests mCurPage + 1.
	 */
	public int mCurPage = 1;
	/**
	 * False from the moment a load-more is started or scheduled until mHandler handles its result
	 * as message 0, 1 or 2. This keeps the scroll listener from scheduling another load.
	 */
	public boolean isFinishMore = true;

	/**
	 * Runs on the looper of the thread that creates the fragment and receives loadMoreData
	 * results. Message 0 carries a Pair of the list the load started with and the parsed rows, 1
	 * means no page was left to fetch, and 2 means the fetch or parse failed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 页面已销毁时不再处理结果
			if (getActivity() == null) {
				return;
			}

			switch (msg.what) {
			case 0:
				Pair<?, ?> page = (Pair<?, ?>) msg.obj;
				// 加载期间重新搜索或刷新过时丢弃这一页
				if (page.first == arraylist) {
					arraylist.addAll((ArrayList<HashMap<String, Object>>) page.second);
					// Counted only when the page was accepted, so a dropped stale page leaves
					// mCurPage unchanged.
					mCurPage++;
				}
				// Every outcome swaps the spinner back to the load button.
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);

				// With pageCount 3, accepting page 2 leaves mCurPage at 2 and keeps the footer;
				// accepting page 3 makes them equal and removes it. The footer count check avoids
				// adding the same view twice.
				if (mCurPage != pageCount) {
					// 添加脚布局
					if (lv_taobao.getFooterViewsCount() == 0) {
						lv_taobao.addFooterView(moreView);
					}
				} else {// 加载完成

					// 删除脚布局
					lv_taobao.removeFooterView(moreView);
				}
				goodslistadapter.notifyDataSetChanged();
				// Lets the scroll listener schedule the next load again.
				isFinishMore = true;
				break;
			case 1:// 没有更多数据
				isFinishMore = true;

				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				break;
			case 2:
				isFinishMore = true;
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();

				break;
			case 3:
				Bundle bundle = msg.getData();
				String str = bundle.getString("json");

				Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();

				break;
			default:
				break;
			}
		}

	};

	/**
	 * Number of reloads InJavaScriptLocalObj has requested in a row. It is reset to 0 when the
	 * limit is reached or the page reports none.
	 */
	int flag = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Everything in this block runs once per fragment instance because rootView is kept.
		if (rootView == null) {
			txm=Util.getTxm().split(",");					
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			rootView = inflater.inflate(R.layout.frg_taobaolist, container,
					false);
			lv_taobao = (MyListView) rootView.findViewById(R.id.lv_taobao);
			tv_notaobao = (TextView) rootView.findViewById(R.id.tv_notaobao);
			ll_progress = (LinearLayout) rootView
					.findViewById(R.id.ll_progress);
			webview = (WebView) rootView.findViewById(R.id.webview);
			pb = (ProgressBar) rootView.findViewById(R.id.progressbar);
			cprogressbar = (TextView) rootView.findViewById(R.id.cprogressbar);
			ll_taobao_list = (LinearLayout) rootView
					.findViewById(R.id.ll_taobao_list);
			ll_web = (LinearLayout) rootView.findViewById(R.id.ll_web);
			// Inflated without a parent so it can later be attached as a list footer.
			moreView = getActivity().getLayoutInflater().inflate(
					R.layout.moredata, null);
			bt = (Button) moreView.findViewById(R.id.bt_load);
			pg = (RelativeLayout) moreView.findViewById(R.id.pg);
			bt.setOnClickListener(this);

			tv_notaobao.setOnClickListener(this);
			lv_taobao.setOnScrollListener(new ScrollListener());

			lv_taobao.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 第0项为下拉刷新的头布局
					if (position >= 1 && (position - 1) < arraylist.size()) {
						Intent intent = new Intent(getActivity(),
								WebViewActivity.class);
						// The url value is the row's item_url, opened in WebViewActivity.
						intent.putExtra("url",
								arraylist.get(position - 1).get("url")
										.toString());
						startActivity(intent);
					}
				}
			});

			downXiaLa();
		}
		// 获取缓存的rootView构建页面,防止每次都是新的视图
		// 需要判断 rootView.getParent() 是否为null, 否则会报错
		// The specified child already has a parent. You must call
		// removeView() on the child's parent first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (null != parent) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// The retry text repeats the first-page search with the stored name. The footer button
		// starts a load-more directly and first marks one as running, so scrolling cannot queue a
		// second.
		switch (v.getId()) {
		case R.id.tv_notaobao:// 重新获取

			if (goodsname == null || goodsname.equals("")) {
				lv_taobao.setVisibility(View.GONE);
				tv_notaobao.setVisibility(View.VISIBLE);
				Toast.makeText(getActivity(), "未获取到商品名称",
						Toast.LENGTH_SHORT).show();
			} else {

				getGoodsListAsyncTask = new GetGoodsListAsyncTask();
				getGoodsListAsyncTask.execute(moren);
			}

			break;
		case R.id.bt_load:
			isFinishMore = false;
			loadMoreData();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the retry text in place of the list. When isHas returns false for ean and
	 * App.getTxmGou is 1, it also switches to the web layout and loads the H5 page.
	 */
	private void setNodata() {
		tv_notaobao.setText("暂无商品记录,点击重试");
		lv_taobao.setVisibility(View.GONE);
		ll_progress.setVisibility(View.GONE);
		tv_notaobao.setVisibility(View.VISIBLE);
		
		if(!ResultActivity.isHas(txm,ean) && App.getTxmGou(getActivity())==1){
			ll_web.setVisibility(View.VISIBLE);
			ll_taobao_list.setVisibility(View.GONE);
			init();
		}

	}

	/**
	 * Fetches the page after mCurPage on a new thread. The arraylist reference is captured here on
	 * the main thread before the request, so mHandler can tell whether a search or refresh
	 * replaced the list in the meantime.
	 */
	public void loadMoreData() {
		pg.setVisibility(View.VISIBLE);
		bt.setVisibility(View.GONE);
		final ArrayList<HashMap<String, Object>> list = arraylist;
		new Thread() {
			String url;
			String result;

			public void run() {
				// For example, mCurPage 1 and pageCount 3 request page 2, while mCurPage 3 sends
				// message 1 without any request.
				if (mCurPage < pageCount) {
					int numPage = mCurPage + 1;
					url = GetTaobaoUrl.GetTaoBaoQing(sdf.format(new Date()),
							goodsname, moren, String.valueOf(numPage));

					try {
						result = Network.executeTaobaoHttpGet(url);
						JSONObject object = new JSONObject(result);
						// Any network error, invalid JSON or missing key lands in the catch below
						// and sends message 2.
						JSONArray array = object.getJSONObject(
								"tbk_item_get_response").getJSONObject(
								"results").getJSONArray("n_tbk_item");

						// 新的一页交给mHandler在主线程加入列表
						ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

						// JSONObject.get throws when a field is missing, so one incomplete item
						// fails the whole page.
						for (int i = 0; i < array.length(); i++) {
							JSONObject goods = array.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
                         map.put("name",
         						goods.get("title").toString());
         				map.put("img2",
         						goods.get("pict_url").toString());
         				map.put("url",
         						goods.get("item_url").toString());
         				map.put("price",
         						goods.get("zk_final_price").toString());
         				map.put("originalPrice",
         						goods.get("reserve_price").toString());
         				map.put("area",
         						goods.get("provcity").toString());
         				map.put("act",
         						goods.get("volume").toString());
							rows.add(map);
						}

						// mCurPage is incremented by message 0 only after every row of the page
						// parsed. On failure message 2 is sent and the same page is requested next
						// time.
						mHandler.obtainMessage(0, Pair.create(list, rows)).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(2);
					}
				} else {
					mHandler.sendEmptyMessage(1);
				}
			};
		}.start();
	}

	/**
	 * 下拉刷新 listview
	 */
	private void downXiaLa() {
		// The refresh runs its own fetch rather than GetGoodsListAsyncTask, so the current rows
		// and the visibility of the layouts stay untouched until the result arrives. It always
		// requests page 0 and resets paging to page 1.
		lv_taobao.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {

					String result;
					JSONObject object;

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// The request starts one second after the pull. An interrupted sleep
							// is only logged.
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						goodsname = goodsname.replaceAll("[^\u4e00-\u9fa5]",
								"");
						String url = GetTaobaoUrl.GetTaoBaoQing(sdf.format(new Date()),
								goodsname, moren, "0");

						try {
							result = Network.executeTaobaoHttpGet(url);
							object = new JSONObject(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Set even when the request failed; a null object then leads to the
						// not-found toast.
						isShuaXinSuccess = true;

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (getActivity() == null) {
							return;
						}
						if (isShuaXinSuccess) {
							if (object != null) {
								try {

									JSONObject response = object
											.getJSONObject("tbk_item_get_response");
									try {
										// Same page formula as the first-page task. A count that
										// does not parse keeps the old pageCount, and a missing
										// key falls to the toast in the catch below.
										pageCount = (Integer.parseInt(response
												.getString("total_results")) - 1) / GetTaobaoUrl.PAGE_SIZE + 1;
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}

									// 刷新后重新从第一页开始
									mCurPage = 1;
									if (mCurPage != pageCount) {
										// 添加脚布局
										if (lv_taobao.getFooterViewsCount() == 0) {
											lv_taobao.addFooterView(moreView);
										}
									} else {// 加载完成

										// 删除脚布局
										lv_taobao.removeFooterView(moreView);
									}
									// The formula gives 1 for a total of 0, so pageCount is 0 here
									// mainly when no count has ever parsed. At this point
									// arraylist is still the previous list.
									if (pageCount == 0) {
										if (arraylist != null
												&& arraylist.size() > 0) {
											lv_taobao.removeFooterView(moreView);
										}
									}

									JSONArray jsonArray = response.getJSONObject(
											"results").getJSONArray(
											"n_tbk_item");

									// A new instance, so mHandler drops load-more pages still in
									// flight for the old list.
									arraylist = new ArrayList<HashMap<String, Object>>();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject goods = jsonArray
												.getJSONObject(i);

										HashMap<String, Object> map = new HashMap<String, Object>();
                                 map.put("name",
                 						goods.get("title").toString());
                 				map.put("img2",
                 						goods.get("pict_url").toString());
                 				map.put("url",
                 						goods.get("item_url").toString());
                 				map.put("price",
                 						goods.get("zk_final_price").toString());
                 				map.put("originalPrice",
                 						goods.get("reserve_price").toString());
                 				map.put("area",
                 						goods.get("provcity").toString());
                 				map.put("act",
                 						goods.get("volume").toString());
										arraylist.add(map);
									}
									goodslistadapter = new GoodsListImageAndTextListAdapter(
											getActivity(), arraylist, lv_taobao);
									lv_taobao.setAdapter(goodslistadapter);
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(getActivity(),
											"在淘宝没有找到该商品", Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(getActivity(), "在淘宝没有找到该商品",
										Toast.LENGTH_SHORT).show();
							}
							// Resets the static MyListView.firstItemIndex that onScroll keeps
							// updated.
							MyListView.firstItemIndex = 0;
							isShuaXinSuccess = false;
						}

						// Ends the refresh for every result, including failures. Only a missing
						// activity returns before this line.
						lv_taobao.onRefreshComplete();
					}
				}.execute((Void) null);
			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending results and the two-second load-more runnable. Results that arrive later
		// find no activity and are dropped too.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Stores ean before checking the name, so the web fallback in init and setNodata can use it.
	 * An empty name goes straight to the fallback check. Otherwise the raw name is saved, and the
	 * first-page task strips it.
	 */
	@Override
	public void LoadTBdata(String goodsName, String ean) {
		// 商品查询结果到达时页面已销毁
		if (getActivity() == null) {
			return;
		}
		this.ean = ean;

		if (goodsName == null || goodsName.equals("")) {
			tv_notaobao.setText("未获取到商品名称");
			lv_taobao.setVisibility(View.GONE);
			tv_notaobao.setVisibility(View.VISIBLE);
			if(!ResultActivity.isHas(txm,ean) && App.getTxmGou(getActivity())==1){
				ll_web.setVisibility(View.VISIBLE);
				ll_taobao_list.setVisibility(View.GONE);
				init();
			}
		} else {
			ll_web.setVisibility(View.GONE);
			ll_taobao_list.setVisibility(View.VISIBLE);
			goodsname = goodsName;

			getGoodsListAsyncTask = new GetGoodsListAsyncTask();
			getGoodsListAsyncTask.execute(moren);
		}
	}

	/**
	 * JavaScript is needed for the script injected in onPageFinished. The interface name java_obj
	 * must match the one that script calls.
	 */
	private void init() {
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true); // 是否支持js脚本
		settings.setJavaScriptCanOpenWindowsAutomatically(true); // 是否允许js自动打开窗口
		settings.setBlockNetworkImage(false); // 是否从网络获取图片资源
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(false);
		settings.setDatabaseEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 缓存设置,默认模式
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		// Database storage goes under the app-private directory that getDir returns for cache.
		String appCachePath = getActivity().getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(appCachePath);
		
		webview.setDownloadListener(new MyWebViewDownLoadListener());

		pb.setVisibility(View.VISIBLE);
		cprogressbar.setVisibility(View.VISIBLE);
		pb.setMax(100);// 设置加载进度条最大值
		// The barcode is appended directly to the H5 base URL.
		webview.loadUrl(App.getH5Url(getActivity()) + ean);

		webview.setWebViewClient(new myWebViewClient());
		webview.setWebChromeClient(new myWebChromeClient());
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");
	}

	/**
	 * Loads the first page of results for goodsname. onPreExecute empties the rows and shows the
	 * progress layout, and doInBackground only fetches the response and parses it into a
	 * JSONObject. onPostExecute then reads the item array and rebuilds arraylist and the adapter,
	 * or calls setNodata.
	 */
	private class GetGoodsListAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		String result;
		JSONObject object;

		protected void onPreExecute() {
			// Cleared in place so that the adapter, still bound to this list, shows no rows while
			// loading.
			if (arraylist != null) {
				arraylist.clear();
			}
			if (goodslistadapter != null) {
				goodslistadapter.notifyDataSetChanged();
			}

			tv_notaobao.setVisibility(View.GONE);
			ll_progress.setVisibility(View.VISIBLE);
			lv_taobao.setVisibility(View.GONE);

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean hasData = false;

			// Keeps only characters from U+4E00 to U+9FA5, so "可口可乐 500ml" becomes "可口可乐".
			goodsname = goodsname.replaceAll("[^\u4e00-\u9fa5]", "");
			String url = GetTaobaoUrl.GetTaoBaoQing(sdf.format(new Date()),
					goodsname, moren, "0");

			try {
				result = Network.executeTaobaoHttpGet(url);
				object = new JSONObject(result);
				// True only when the body parses as JSON. Whether it holds the expected keys is
				// checked in onPostExecute.
				hasData = true;
			} catch (Exception e) {
				hasData = false;
				e.printStackTrace();
			}
			return hasData;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (getActivity() == null) {
				return;
			}
			if (success) {
				lv_taobao.setVisibility(View.VISIBLE);
				tv_notaobao.setVisibility(View.GONE);
				ll_progress.setVisibility(View.GONE);
				ll_web.setVisibility(View.GONE);
				ll_taobao_list.setVisibility(View.VISIBLE);
				if (object != null) {
					try {

						JSONObject response = object
								.getJSONObject("tbk_item_get_response");
						// Paging restarts with this page as page 1.
						mCurPage = 1;

						try {
							// Rounds up. 45 results give 44 / 20 + 1 = 3 pages, 40 give 2, and 0
							// give 1. If the count does not parse, the previous pageCount is kept.
							pageCount = (Integer.parseInt(response
									.getString("total_results")) - 1) / GetTaobaoUrl.PAGE_SIZE + 1;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						// A response without results or n_tbk_item throws here and falls to
						// setNodata.
						JSONArray jsonArray = response.getJSONObject("results")
								.getJSONArray("n_tbk_item");

						arraylist = new ArrayList<HashMap<String, Object>>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject goods = jsonArray.getJSONObject(i);

							HashMap<String, Object> map = new HashMap<String, Object>();
                     map.put("name",
     						goods.get("title").toString());
     				map.put("img2",
     						goods.get("pict_url").toString());
     				map.put("url",
     						goods.get("item_url").toString());
     				map.put("price",
     						goods.get("zk_final_price").toString());
     				map.put("originalPrice",
     						goods.get("reserve_price").toString());
     				map.put("area",
     						goods.get("provcity").toString());
     				map.put("act",
     						goods.get("volume").toString());
							arraylist.add(map);
						}

						// The adapter is created here but bound only after the footer is settled.
						// Before Android 4.4, ListView rejects addFooterView after setAdapter.
						goodslistadapter = new GoodsListImageAndTextListAdapter(
								getActivity(), arraylist, lv_taobao);
						// 设置适配器前处理脚布局
						if (mCurPage != pageCount) {
							// 添加脚布局
							if (lv_taobao.getFooterViewsCount() == 0) {
								lv_taobao.addFooterView(moreView);
							}
						} else {// 加载完成

							// 删除脚布局
							lv_taobao.removeFooterView(moreView);
						}
						if (pageCount == 0) {
							if (arraylist != null && arraylist.size() > 0) {
								lv_taobao.removeFooterView(moreView);
							}
						}
						lv_taobao.setAdapter(goodslistadapter);
					} catch (JSONException e) {
						e.printStackTrace();
						// An empty item array does not reach this catch. It yields an empty list
						// with the list layout visible.
						setNodata();
					}
				} else {
					setNodata();
				}
			} else {
				setNodata();
			}
		}
	}

	/**
	 * Receives the string built by the script injected in onPageFinished: the first div's style
	 * wrapped in head tags. Methods marked JavascriptInterface run on a WebView background thread,
	 * so the reload is posted to the WebView.
	 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void getSource(String html) {
			String url = App.getH5Url(getActivity());
			// Acts only when the configured H5 URL contains huodong. or /scancode/.
			if (url.contains("huodong.") || url.contains("/scancode/")) {

				// When the style lacks none, the page reloads until flag reaches
				// App.getRefreshIndex. With a limit of 2, two reports reload the page and the
				// third resets flag to 0 without reloading. A div with no style attribute reports
				// the text null, which also triggers a reload.
				if (!html.contains("none")) {
					if (flag < App.getRefreshIndex(getActivity())) {
						Log.d("html=", html);
						webview.post(new Runnable() {

							@Override
							public void run() {
								webview.reload();
							}
						});
						flag++;
					} else {
						flag = 0;
					}
				} else {
					flag = 0;
				}
			}
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download is handed to whatever app handles ACTION_VIEW for that URL instead of
			// being saved here.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private class myWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress runs from 0 to 100, matching the max set in init and
			// shouldOverrideUrlLoading. Both indicators hide at 100.
			pb.setProgress(newProgress);
			if (newProgress == 100) {
				pb.setVisibility(View.GONE);
				cprogressbar.setVisibility(View.GONE);
			}
			pb.postInvalidate();
			super.onProgressChanged(view, newProgress);
		}
	}

	private class myWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (pb.getVisibility() == View.VISIBLE) {
				pb.setVisibility(View.GONE);
			}
			if (cprogressbar.getVisibility() == View.VISIBLE) {
				cprogressbar.setVisibility(View.GONE);
			}
			// 页面加载完毕后执行js，把第一个div的style传回java_obj
			view.loadUrl("javascript:window.java_obj.getSource('<head>'+"
					+ "document.getElementsByTagName('div')[0].getAttribute('style')"
					+ "+'</head>');");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * On Lollipop and later, links lacking huodong. and /scancode/ open in WebViewActivity and
		 * return true, so this WebView stays on its page. Other links, and every link on older
		 * versions, show the indicators and return the default false, which lets this WebView load
		 * them.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean iscall = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !url.contains("huodong.") && !url.contains("/scancode/")) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			} else {
				pb.setVisibility(View.VISIBLE);
				cprogressbar.setVisibility(View.VISIBLE);
				pb.setMax(100);
				iscall = super.shouldOverrideUrlLoading(view, url);
			}
			return iscall;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Errors are only logged; the page and the indicators are left as they are.
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e("FrgTabList", "description:" + description);
		}
	}

	/**
	 * 监听Listview的滑动事件
	 */
	public class ScrollListener implements AbsListView.OnScrollListener {
		/**
		 * 正在滚动
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Publishes the first visible position to the static MyListView.firstItemIndex.
			MyListView.firstItemIndex = firstVisibleItem;
			// first + visible - 1 is the last visible position, and subtracting one more removes
			// the header offset. With the header at 0, rows 1 to 20 and the footer at 21, seeing
			// the footer gives 20.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
			// Once every page is loaded, a footer still showing its button or spinner is removed.
			if (mCurPage == pageCount) {
				if (bt.getVisibility() == View.VISIBLE
						|| pg.getVisibility() == View.VISIBLE) {
					lv_taobao.removeFooterView(moreView);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires when scrolling stops with the last visible index equal to the adapter count,
			// as traced in onScroll.
			if (goodslistadapter != null
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& lastVisibleIndex == goodslistadapter.getCount()) {

				if (mCurPage != pageCount) {
					pg.setVisibility(View.VISIBLE);
					bt.setVisibility(View.GONE);

					// Skipped while a load is pending or running, though the spinner is still
					// shown.
					if (isFinishMore) {
						isFinishMore = false;
						// 延迟两秒，保证可以显示的布局加载到
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								loadMoreData();
							}
						}, 2000);
					}
				} else {
					// With every page loaded, reaching the end removes the footer instead.
					lv_taobao.removeFooterView(moreView);
				}
			}
		}
	}
	
}
