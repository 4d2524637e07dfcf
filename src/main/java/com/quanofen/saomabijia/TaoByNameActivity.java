/*
 * Searches for goods by name and shows the results in a paged list that supports pull-to-refresh.
 * The name comes from the launching intent, from text recognition of a saved photo when that extra
 * is "1", or from the search box. A new search (GetGoodsListAsyncTask) or a pull refresh requests
 * page "0", derives pageCount from total_results, and rebuilds arraylist and the adapter. Later
 * pages are fetched by loadMoreData on a plain thread, and mHandler appends them on the main
 * thread. mCurPage, pageCount and isFinishMore are shared between these paths and decide whether
 * the "more" footer shows and whether another page load may start.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ocr.ui.camera.ImageUtil;
import com.baidu.ocr.ui.camera.RecognizeService;
import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomabijia.util.GetTaobaoUrl;
import com.quanofen.saomabijia.util.GoodsListImageAndTextListAdapter;
import com.quanofen.saomabijia.util.MyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaoByNameActivity extends Activity implements View.OnClickListener{
	private LinearLayout ll_progress;//整个ProgressBar布局
	private MyListView lv_taobao;//显示搜索到的商品列表
	private GoodsListImageAndTextListAdapter goodslistadapter;
	/**
	 * Number of result pages, set from total_results by a new search or a refresh; compared with
	 * mCurPage to decide whether more pages exist.
	 */
	public int pageCount;
	/**
	 * Formats the current time passed to GetTaobaoUrl.GetTaoBaoQing with every request.
	 */
	SimpleDateFormat sdf;
	/**
	 * Rows of the current result list. Each map holds the keys name, img2, url, price,
	 * originalPrice, area and act, filled the same way by all three parsing loops. The item click
	 * reads only url.
	 */
	private ArrayList<HashMap<String, Object>> arraylist;
	private TextView tv_notaobao;//没有获取到商品记录或发生异常情况显示此文本内容
	private ImageView iv_return;//返回按钮
	private Button btn_search;//搜索按钮
	String goodsname;//商品名称
	//当前页索引
	public int mCurPage=1;	
	GetGoodsListAsyncTask getGoodsListAsyncTask;
	/**
	 * Computed in onScroll and compared with the adapter count in onScrollStateChanged to detect
	 * that the footer row has scrolled into view.
	 */
	private int lastVisibleIndex;			// 最后一个条目的索引
	/**
	 * Footer row holding the load button (bt) and the spinner (pg); only one of the two is visible
	 * at a time.
	 */
	public View moreView;		// 底部视图
	public Button bt;
	public RelativeLayout pg;
	/**
	 * False while a page load is scheduled or running, so a second idle-at-bottom scroll does not
	 * start another one. Every mHandler result branch sets it back to true.
	 */
	public boolean isFinishMore = true;
	private boolean isShuaXinSuccess;
	private EditText et_goodsname;
	//排序规则：销量升序、销量降序、默认
	String di="total_sales_aes",gao="total_sales_des",moren="tk_total_sales_des";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_taobyname);
		App.SetSatus(this);
		findViewId();
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		lv_taobao = (MyListView) findViewById(R.id.lv_taobao);
		tv_notaobao = (TextView) findViewById(R.id.tv_notaobao);
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		// The footer is inflated once and reused; it is added to and removed from the list as the
		// page count changes.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		bt = (Button)moreView.findViewById(R.id.bt_load);
		pg = (RelativeLayout) moreView.findViewById(R.id.pg);
		bt.setOnClickListener(this);
		Bundle mBundle = getIntent().getExtras();
		if (mBundle.containsKey("name")) {
			// The extra value "1" means "recognize text in the saved camera image". Any other
			// value is used directly as the search name.
			if(mBundle.getString("name").equals("1")){
				pd=ProgressDialog.show(TaoByNameActivity.this, null, "正在扫描商品名称...",
						true, true);
				// Recognition works on the file returned by ImageUtil.getSaveFile, so the photo
				// must already be stored there when this activity starts.
				RecognizeService.recGeneralBasic(TaoByNameActivity.this, ImageUtil.getSaveFile(getApplicationContext()).getAbsolutePath(),
						new RecognizeService.ServiceListener(){
					@Override
					public void onResult(String result) {
						pd.dismiss();
						String stringByBDjson = getStringByBDjson(result);
						// getStringByBDjson returns "" on a JSON failure, so a parse error and a
						// photo without text both end in the retry toast.
						if(stringByBDjson!=null&&!stringByBDjson.trim().equals("")){
							goodsname = stringByBDjson;
							et_goodsname.setText(goodsname);
							getGoodsListAsyncTask = new GetGoodsListAsyncTask();
							getGoodsListAsyncTask.execute(moren);						
						}else{
							Toast.makeText(TaoByNameActivity.this, "扫描失败，请重试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}else{
				goodsname = mBundle.getString("name");
				et_goodsname.setText(goodsname);
				getGoodsListAsyncTask = new GetGoodsListAsyncTask();
				getGoodsListAsyncTask.execute(moren);
			}	
		}	
		tv_notaobao.setOnClickListener(this);
		lv_taobao.setOnScrollListener(new ScrollListener());
		lv_taobao.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Position 0 is a header row, so goods row i is at position i + 1. The footer sits
                // at position arraylist.size() + 1, which fails this check and opens nothing.
                if ((position - 1) < arraylist.size()) {
                    Intent intent = new Intent(TaoByNameActivity.this,
                            WebViewActivity.class);
                    intent.putExtra("url",
                    		arraylist.get(position - 1).get("url")
                                    .toString());
                    startActivity(intent);
                }
            }
		});
		downXiaLa();
	}
	//扫描到的图片识别成文字
	
	ProgressDialog pd;
	/**
	 * Joins the words field of every entry in words_result, in order and with no separator. Two
	 * lines "ab" and "cd" give "abcd". Returns "" if the JSON lacks words_result or cannot be
	 * parsed.
	 */
	public String getStringByBDjson(String result){
		try {
			JSONObject json=new JSONObject(result);
			JSONArray jsonArray = json.getJSONArray("words_result");
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<jsonArray.length();i++){
				String words=isLine(jsonArray.getJSONObject(i).getString("words"));
				sb.append(words);
			}
			return sb.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	//判断此行长度是否小于20
	private String isLine(String str){
		String two;
		if (str == null) {
			return "";
		}else if(str.length()<20){
			two=str;
		}else{
			two=str;
		}
		return two;
	}
	
	/**
	 * Must run before the intent handling in onCreate, because that code writes into et_goodsname.
	 */
	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		et_goodsname = (EditText) findViewById(R.id.et_goodsname);
		btn_search = (Button) findViewById(R.id.btn_search);
		iv_return.setOnClickListener(this);
		btn_search.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.btn_search:
			// An empty search box only shows a toast and keeps the current list.
			if(et_goodsname.getText().toString()==null||et_goodsname.getText().toString().equals("")){
				Toast.makeText(TaoByNameActivity.this, "商品名称不能为空", Toast.LENGTH_SHORT).show();
			}else{
				goodsname=et_goodsname.getText().toString();
				getGoodsListAsyncTask = new GetGoodsListAsyncTask();
				getGoodsListAsyncTask.execute(moren);	
			}
			break;
		case R.id.tv_notaobao:
			//点击重新获取数据
			getGoodsListAsyncTask = new GetGoodsListAsyncTask();
			getGoodsListAsyncTask.execute(moren);	
			break;
		case R.id.bt_load:
			isFinishMore = false;
			loadMoreData();
			break;
		}		
	}
	/**
	 * 没有搜索出该商品
	 */
	private void setNodata() {
		Toast.makeText(TaoByNameActivity.this, "暂无商品记录,点击重试", Toast.LENGTH_SHORT).show();
		tv_notaobao.setText("暂无商品记录,点击重试");
		lv_taobao.setVisibility(View.GONE);
		tv_notaobao.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 加载更多数据
	 */
	public void loadMoreData() {
		pg.setVisibility(View.VISIBLE);
		bt.setVisibility(View.GONE);
		// Captures the list the page belongs to. mHandler compares it by reference with arraylist,
		// because a search or refresh started meanwhile replaces arraylist with a new object.
		final ArrayList<HashMap<String, Object>> list = arraylist;
		new Thread(){
			public void run() {
				// Runs off the main thread. The new rows are handed to mHandler, which adds them
				// to the list on the main thread.
				if(mCurPage<pageCount){
					int page = mCurPage + 1;
					// Same query as the first page, except for the page number. The sort order is
					// always the default (moren).
					String url = GetTaobaoUrl.GetTaoBaoQing(sdf.format(new Date()), goodsname, moren, String.valueOf(page));
					
					try {
						String result = Network.executeTaobaoHttpGet(url);
						JSONObject object = new JSONObject(result);
						JSONArray array = object.getJSONObject("tbk_item_get_response").getJSONObject("results").getJSONArray("n_tbk_item");
						ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("name", item.get("title").toString());
							map.put("img2", item.get("pict_url").toString());
							map.put("url", item.get("item_url").toString());
							map.put("price", item.get("zk_final_price")
									.toString());
							map.put("originalPrice", item.get("reserve_price")
									.toString());							
                            map.put("area", item.get("provcity").toString());
                            map.put("act", item.get("volume").toString());
							rows.add(map);
						}
						// Message 0 carries both the captured list and the new rows. Any network
						// or parse failure sends message 2 instead. When mCurPage has reached
						// pageCount, message 1 is sent with no request.
						mHandler.obtainMessage(0, Pair.create(list, rows)).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(2);
					}
				}else{
					mHandler.sendEmptyMessage(1);
				}
			};
		}.start();	
	
	}
	//刷新功能运用
	private void downXiaLa() {
		lv_taobao.setonRefreshListener(new MyListView.OnRefreshListener() {
			// 通过执行AsyncTask的内容，下拉刷新列表
			public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {
                    String result;

                    JSONObject object;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The one-second pause happens before the request, so the refresh
                            // indicator stays visible at least that long.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning here leaves isShuaXinSuccess false, so onPostExecute only ends
                        // the refresh animation and keeps the current list.
                        if (goodsname == null) {
                            // 没有识别出商品名称时无可刷新
                            return null;
                        }
                        goodsname = goodsname.replaceAll("[^\u4e00-\u9fa5]","");
                        String url = GetTaobaoUrl.GetTaoBaoQing(sdf.format(new Date()), goodsname, moren, "0");

                        try {
                            result = Network.executeTaobaoHttpGet(url);
                            object = new JSONObject(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Set even when the request failed. onPostExecute then finds object null
                        // and reports that nothing was found.
                        isShuaXinSuccess = true;						
                        return null;
                    }
                    
					protected void onPostExecute(Void result) {
                        if (isShuaXinSuccess) {
                            if (null != object) {
                                try {
                                	JSONObject response = object.getJSONObject("tbk_item_get_response");
                                    try{
                                    	// (total_results - 1) / 20 + 1 with integer division: 45 gives 3
                                    	// pages, 40 gives 2, and 0 gives 1. If parsing fails, pageCount
                                    	// keeps its old value.
                                    	pageCount = (Integer.parseInt(response.getString("total_results")) - 1)/GetTaobaoUrl.PAGE_SIZE + 1;
                                    } catch (NumberFormatException e) {
                                    	e.printStackTrace();
                                    }
                                    // 刷新后重新从第一页开始
                                    mCurPage = 1;
                                    // With 45 results pageCount is 3, so the footer is added, and
                                    // the count check keeps it from being added twice. With 10
                                    // results pageCount is 1, equal to mCurPage, so the footer is
                                    // removed.
                                    if(mCurPage != pageCount){
                                    	if(lv_taobao.getFooterViewsCount() == 0){
                                    		lv_taobao.addFooterView(moreView);
                                    	}
                                    }else{
                                    	lv_taobao.removeFooterView(moreView);
                                    }
                                    //当没有搜索结果时移除底部视图
                                    if(pageCount == 0
                                            && null != arraylist
                                            && arraylist.size() > 0){
                                        lv_taobao.removeFooterView(moreView);
                                    }
                                    // Footer changes come before setAdapter. On older Android
                                    // releases a footer view must be added before the adapter is
                                    // set.
                                    JSONArray array = response.getJSONObject("results").getJSONArray("n_tbk_item");
                                    // A new list object, not a cleared one, so a load-more still
                                    // running against the old list is discarded by mHandler.
                                    arraylist = new ArrayList<HashMap<String, Object>>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject item = array.getJSONObject(i);
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("name", item.get("title")
                                                .toString());
                                        map.put("img2", item.get("pict_url")
                                                .toString());
                                        map.put("url", item.get("item_url")
                                                .toString());
                                        map.put("price", item.get("zk_final_price")
                                                .toString());
                                        map.put("originalPrice", item.get("reserve_price")
                                                .toString());
                                        map.put("area", item.get("provcity").toString());
                                        map.put("act", item.get("volume").toString());
                                        arraylist.add(map);
                                    }
                                    goodslistadapter = new GoodsListImageAndTextListAdapter(
                                    		TaoByNameActivity.this, arraylist,lv_taobao);
                                    lv_taobao.setAdapter(goodslistadapter);
                                } catch (JSONException e) {
                                	e.printStackTrace();
                                    Toast.makeText(TaoByNameActivity.this,"在淘宝没有找到该商品", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                            	Toast.makeText(TaoByNameActivity.this,"在淘宝没有找到该商品", Toast.LENGTH_SHORT).show();
                            }

                            // Resets MyListView's static first-visible index, also written in
                            // onScroll, since the list now starts from the top.
                            MyListView.firstItemIndex = 0;
                            isShuaXinSuccess = false;
                        }
                        lv_taobao.onRefreshComplete();
                    }

                }.execute((Void) null);
            }
        });
    }
	/**
	 * Runs on the main thread and applies the results posted by loadMoreData. What 0, 1 or 2 means
	 * is set in loadMoreData. Every branch puts the footer back to showing its button.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://加载数据成功
				Pair<?, ?> page = (Pair<?, ?>) msg.obj;
				// 加载期间开始了新的搜索或刷新时丢弃这一页
				if (page.first == arraylist) {
					// Appends only when the page still belongs to the current list, and only then
					// advances mCurPage. With mCurPage 1 and pageCount 3 this makes mCurPage 2 and
					// keeps the footer.
					arraylist.addAll((ArrayList<HashMap<String, Object>>) page.second);
					mCurPage = mCurPage+1;
				}
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				if(mCurPage != pageCount){
					if(lv_taobao.getFooterViewsCount() == 0){
						lv_taobao.addFooterView(moreView);
					}
				}else{
					lv_taobao.removeFooterView(moreView);
				}
				// The adapter was built on the same arraylist object, so a notify is enough to
				// show the appended rows.
				goodslistadapter.notifyDataSetChanged();
				isFinishMore = true;
				break;
			case 1://没有更多数据
				isFinishMore = true;
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				break;
			case 2:
				isFinishMore = true;
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				Toast.makeText(TaoByNameActivity.this,"加载失败", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Bundle bundle = msg.getData();
				Toast.makeText(TaoByNameActivity.this,bundle.getString("json"), Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	// 填充列表的视图
	private class GetGoodsListAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		String result;
		JSONObject object;
		@Override
		protected void onPreExecute() {
			// Empties the shown list at once, before the request, so stale rows do not stay
			// visible while loading.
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
			// Same filtering as in the refresh path; goodsname must already be set before execute
			// is called.
			goodsname = goodsname.replaceAll("[^\u4e00-\u9fa5]","");
			String url = GetTaobaoUrl.GetTaoBaoQing(sdf.format(new Date()), goodsname, moren, "0");
			try {
				result = Network.executeTaobaoHttpGet(url);
				object = new JSONObject(result);
				// Returns true only when the body parses as a JSON object. Request and parse
				// errors return false and lead to setNodata.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}	
			return false;
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				lv_taobao.setVisibility(View.VISIBLE);
				tv_notaobao.setVisibility(View.GONE);
				if (null != object) {
					try {
						JSONObject response = object.getJSONObject("tbk_item_get_response");
						// Reset before the page count is computed, so the footer decision below
						// compares the new total with page 1.
						mCurPage = 1;
						try {
							pageCount = (Integer.parseInt(response.getString("total_results")) - 1)/GetTaobaoUrl.PAGE_SIZE + 1;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
                        if(mCurPage != pageCount){
                        	if(lv_taobao.getFooterViewsCount() == 0){
                        		lv_taobao.addFooterView(moreView);
                        	}
                        }else{
                        	lv_taobao.removeFooterView(moreView);
                        }
                        //当没有搜索结果时移除底部视图
                        if(pageCount == 0
                                && null != arraylist
                                && arraylist.size() > 0){
                            lv_taobao.removeFooterView(moreView);
                        }
						// If results or n_tbk_item is missing, or an item lacks one of the read
						// fields, the JSONException path shows the no-data view instead.
						JSONArray array = response.getJSONObject("results").getJSONArray("n_tbk_item");
						arraylist = new ArrayList<HashMap<String, Object>>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("name", item.get("title").toString());
							map.put("img2", item.get("pict_url").toString());
							map.put("url", item.get("item_url").toString());
							map.put("price", item.get("zk_final_price").toString());
							map.put("originalPrice", item.get("reserve_price").toString());
                            map.put("area", item.get("provcity").toString());
                            map.put("act", item.get("volume").toString());
							arraylist.add(map);
						}
						goodslistadapter = new GoodsListImageAndTextListAdapter(
								TaoByNameActivity.this, arraylist,lv_taobao);
						lv_taobao.setAdapter(goodslistadapter);
					} catch (JSONException e) {
						e.printStackTrace();
						setNodata();
					}
				}else{
					setNodata();
				}
			} else {
				setNodata();
			}
		}
	}	 
//	listView滚动监听器
	public class ScrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			 MyListView.firstItemIndex = firstVisibleItem;   
			 // Subtracting 2 makes this equal getCount() once the row after the last goods row is
			 // on screen. One row sits before the goods (see the position - 1 in the item click), so
			 // with N goods the footer is position N + 1.
			 lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
			// On the last page, the footer is removed whenever it shows either its button or its
			// spinner.
			if(mCurPage==pageCount){
				if(bt.getVisibility()==View.VISIBLE||pg.getVisibility()==View.VISIBLE){
					lv_taobao.removeFooterView(moreView);
				}
			}
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (goodslistadapter != null) {
				// Fires only when scrolling stops and the footer row is on screen, because
				// lastVisibleIndex then equals the adapter count.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex == goodslistadapter.getCount()) {
					 //判断是否滚动到底部并且滚动状态为空闲
					if(mCurPage!=pageCount){
						pg.setVisibility(View.VISIBLE);
						bt.setVisibility(View.GONE);
						// The spinner is shown on every such stop, but a load is scheduled only if
						// none is already pending.
						if (isFinishMore) {
							isFinishMore=false;
							// 延迟后加载下一页
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									loadMoreData();
								}
							}, 2000);
						}
					}else{
						lv_taobao.removeFooterView(moreView);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending delayed load and any queued page results, so none of them touch the
		// views after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}
}
