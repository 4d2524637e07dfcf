/*
 * Shows a paged list of comments that Network.GetCommentList returns for the id in the launching
 * intent, ten per page. Pages are requested in four cases: the first load and a successful return
 * from SubmitCommentActivity ask for page 1 through AsyncGetCommentList, pull-to-refresh asks for
 * page 1 through its own task, and the footer button asks for the page after newCurrentP. Each
 * background task writes the shared fields newCount, newCountP, newCurrentP and commentlist. Its
 * onPostExecute then hands commentlist to loadCommentData, which rebuilds the adapter for page 1
 * and appends rows for any other page.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomabijia.util.CommentListParcelable;
import com.quanofen.saomabijia.util.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

public class PinglunActivity extends Activity {

	private TextView tv_nopinglun;
	private ImageView iv_return;
	private TextView tv_title;
	private String title;
	private String videoid;
	/**
	 * Key sent to Network.GetCommentList with every page request; the separate videoid is what
	 * goes to SubmitCommentActivity.
	 */
	private String id;
	Bundle bundle;
	AsyncGetCommentList asyncGetCommentList;
	public ArrayList<CommentListParcelable> commentlist;
	private Button btn_pinglun;
	/**
	 * Rows behind simpleAdapter, each holding id, username, content and createtime; replaced when
	 * page 1 loads and appended to for later pages.
	 */
	private ArrayList<HashMap<String, Object>> newArrayList;// listview适配器

	private MyListView lv_list;

	SimpleAdapter simpleAdapter;// listview
	// ListView的当前页
	private int newCurrentP = 1;
	/**
	 * Total page count from the server's count, rounded up: a count of 23 with psize 10 gives 2 +
	 * 1 = 3 pages, a count of 20 gives 2. It stays 0 until a count parses.
	 */
	private int newCountP = 0;
	private int newCount = 0;
	private ProgressBar pb_load;
	private int psize = 10;
	public View moreView;// 底部"更多"视图
	public Button bt;
	public RelativeLayout pg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pinglun);
		 bundle = getIntent().getExtras();
		findViewId();
		if( bundle!=null) {
			title = bundle.getString("title");
			videoid = bundle.getString("videoid");
			id =  bundle.getString("id");
			tv_title.setText(bundle.getString("title"));
		}
		// The first load always asks for page 1, so loadCommentData builds a fresh adapter.
		asyncGetCommentList = new AsyncGetCommentList();
		asyncGetCommentList.execute(newCurrentP + "");
	}
	private void findViewId() {
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_return.setOnClickListener(onClickListener);
		tv_nopinglun = (TextView) findViewById(R.id.tv_nopinglun);
		pb_load = (ProgressBar) findViewById(R.id.pb_load);
		lv_list = (MyListView) findViewById(R.id.lv_list);
		btn_pinglun = (Button) findViewById(R.id.btn_pinglun);
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		bt = (Button) moreView.findViewById(R.id.bt_load);
		pg = (RelativeLayout) moreView.findViewById(R.id.pg);
		lv_list.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				new AsyncTask<Void, Void, Boolean>() {
					// Page this refresh requests; it is always 1, so onPostExecute rebuilds the
					// list instead of appending.
					private int currentp = 1;
					Bundle bundle;
					@Override
					protected Boolean doInBackground(Void... params) {
						Boolean result = false;
						try {
							// Holds the background thread for one second before the request is
							// sent.
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						currentp = 1;
						bundle = Network.GetCommentList(currentp, psize,id);
						// A Result of "0" marks an unsuccessful response; any other value is read
						// as a page of comments.
						if (!bundle.getString("Result").equals("0")) {
                               try {
								newCountP = Integer.parseInt(bundle
										.getString("count"))
										/ psize
										+ (Integer.parseInt(bundle
												.getString("count")) % psize == 0 ? 0
												: 1);
								newCount = Integer.parseInt(bundle
										.getString("count"));
							   } catch (NumberFormatException e) {
								e.printStackTrace();
							    }
							  try {
						// The server's page number, not the requested one; loadCommentData
						// compares it with newCountP to decide whether the footer stays.
						newCurrentP = Integer.parseInt(bundle.getString("p"));
							   } catch (NumberFormatException e) {
								e.printStackTrace();
								}
						commentlist = bundle
								.getParcelableArrayList("commentlist");
						result = true;
						}
						return result;
					}
					protected void onPostExecute(Boolean result) {
						// 刷新完清空，
						if (result) {
							loadCommentData(commentlist, currentp);
						} else {
							// On an unsuccessful response the server's Reason text is shown
							// instead.
							Toast.makeText(PinglunActivity.this,bundle.getString("Reason"), Toast.LENGTH_SHORT).show();
						}
						// Runs on both paths, so the list's refresh state ends either way.
						lv_list.onRefreshComplete();
					};
				}.execute((Void) null);
			}
		});
		bt.setOnClickListener(loadmore);
		btn_pinglun.setOnClickListener(onClickListener);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_return:
				finish();
				break;
			case R.id.btn_pinglun:
				Intent intent = new Intent(PinglunActivity.this,SubmitCommentActivity.class);
				intent.putExtra("videoid", videoid);
				// Request code 2 is matched in onActivityResult to reload the comments after a
				// successful submission.
				startActivityForResult(intent, 2);
				break;
			default:
				break;
			}
		}
	};
	private View.OnClickListener loadmore = new View.OnClickListener() {
		public void onClick(View v) {
			// The progress row stands in for the button until onPostExecute swaps them back.
			pg.setVisibility(View.VISIBLE);
			bt.setVisibility(View.GONE);
			// The next page is requested one second later on the main thread; newCurrentP + 1 is
			// computed when the runnable runs, so it follows the last page the server reported.
			moreHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					asyncGetCommentList = new AsyncGetCommentList();
					asyncGetCommentList.execute((newCurrentP + 1) + "");
				}
			}, 1000);

		};
	};
	private Handler moreHandler= new Handler();
	private class AsyncGetCommentList extends AsyncTask<String, Void, Boolean> {
		Bundle bundle;
		/**
		 * Requested page; onPostExecute passes this, not the server's p, to loadCommentData to
		 * choose between rebuilding and appending.
		 */
		private int currentp = 1;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list and the empty text stay hidden while the request runs; onPostExecute shows
			// the list again.
			pb_load.setVisibility(View.VISIBLE);
			tv_nopinglun.setVisibility(View.GONE);
			lv_list.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			// Without a page argument no request is made and the result stays false.
			if (params.length > 0) {
				currentp = Integer.parseInt(params[0]);
				bundle = Network.GetCommentList(currentp, psize,id);
				if (!bundle.getString("Result").equals("0")) {
					try {
						String count = bundle.getString("count");
						newCount = Integer.parseInt(count);
						// Same rounding up as in pull-to-refresh: 35 comments give 3 full pages
						// plus 1 for the remainder of 5, so 4.
						newCountP = newCount / psize;
						int yusu = newCount % psize;
						if (yusu != 0) {
							newCountP++;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					try {
						newCurrentP = Integer.parseInt(bundle.get("p")
								.toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					commentlist = bundle.getParcelableArrayList("commentlist");
					result = true;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pb_load.setVisibility(View.GONE);
			lv_list.setVisibility(View.VISIBLE);
			// Puts the footer's button back in place of its progress row for the next load-more
			// tap.
			pg.setVisibility(View.GONE);
			bt.setVisibility(View.VISIBLE);
			if (result) {
				tv_nopinglun.setVisibility(View.GONE);
				lv_list.setVisibility(View.VISIBLE);
				loadCommentData(commentlist, currentp);
			} else if (currentp == 1) {
				// An unsuccessful first page hides the list and shows the no-comments text. A
				// later page that fails leaves the loaded comments showing.
				tv_nopinglun.setVisibility(View.VISIBLE);
				lv_list.setVisibility(View.GONE);
			}
		}
	}
	
	private void loadCommentData(ArrayList<CommentListParcelable> comments,
			int ncurrentp) {
		if (comments != null) {
			// Page 1 discards earlier rows and installs a new adapter, which is how refresh and
			// reload replace the list.
			if (ncurrentp == 1) {
				newArrayList = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < comments.size(); i++) {
					CommentListParcelable comment = comments.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", comment.id);
					map.put("username", comment.username);
					map.put("content", comment.content);
					map.put("createtime", comment.createtime);
					newArrayList.add(map);
				}
				simpleAdapter = new SimpleAdapter(PinglunActivity.this,
						newArrayList, R.layout.commentlist_item, new String[] {
								"content", "createtime","username" },
						new int[] { R.id.tv_titile, R.id.tv_time,R.id.tv_user });
				// With a page count of 0, the footer is removed only if rows exist.
				if (newCountP == 0) {
					if (lv_list != null && newArrayList.size() > 0) {
						lv_list.removeFooterView(moreView);
					}
				} else {
					// On the last page, e.g. page 3 of 3, the footer is removed. On page 2 of 3 it
					// is added only when no footer is attached, so repeated loads don't add it
					// twice.
					if (newCurrentP == newCountP) {
						// 移除尾部"更多"视图
						lv_list.removeFooterView(moreView);
					} else {
						if (lv_list.getFooterViewsCount() == 0) {// 在没有此视图的情况下
							// 添加尾部"更多"视图
							lv_list.addFooterView(moreView);
						}
					}
				}
				// Footer changes are made before setAdapter; on older Android versions
				// addFooterView has to precede setAdapter.
				lv_list.setAdapter(simpleAdapter);
			} else {
				if (newArrayList == null) {
					newArrayList = new ArrayList<HashMap<String, Object>>();
				}
				for (int i = 0; i < comments.size(); i++) {
					CommentListParcelable comment = comments.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", comment.id);
					map.put("username", comment.username);
					map.put("content", comment.content);
					map.put("createtime", comment.createtime);
					newArrayList.add(map);
				}
				if (newCountP == 0) {
					if (lv_list != null && newArrayList.size() > 0) {
						lv_list.removeFooterView(moreView);
					}
				} else {
					if (newCurrentP == newCountP) {
						// 移除尾部"更多"视图
						lv_list.removeFooterView(moreView);
					} else {
						if (lv_list.getFooterViewsCount() == 0) {// 在没有此视图的情况下
							// 添加尾部"更多"视图
							lv_list.addFooterView(moreView);
						}
					}
				}
				// Later pages reuse the adapter, which shares newArrayList, so notifying it shows
				// the appended rows.
				simpleAdapter.notifyDataSetChanged();
			}

		}
	}
	

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the submit screen reloads, starting again from page 1 so
		// the whole list is rebuilt.
		if(requestCode == 2&& resultCode==RESULT_OK) {
			newCurrentP = 1;
			asyncGetCommentList = new AsyncGetCommentList();
			asyncGetCommentList.execute(newCurrentP+"");
		}
	}
	
}
