/*
 * Shows the paged comment list for one barcode, which arrives as a fragment argument or through
 * LoadComments. initPinglun runs GetTxmPListAsyncTask to fetch page 1, work out the page count
 * from "count" and install a new adapter over the returned list. Later pages come from
 * loadMoreData on a plain thread, started by the footer button or by the scroll listener after a 2
 * s delay. That thread posts to mHandler, which appends rows on the UI thread. tCurPage,
 * tPageCount, txmArraylist and isFinishMore are shared by all of these paths.
 */
package com.quanofen.saomabijia.frag;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.saomabijia.ResultActivity;
import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomabijia.util.MyListView;
import com.quanofen.saomabijia.util.TxmCommentList;

import java.util.ArrayList;

/**
 * 评论
 */
public class FrgComments extends Fragment implements ResultActivity.UpdateComments, View.OnClickListener {

	/**
	 * Inflated once and kept, so a recreated view reuses the same list, footer and adapter instead
	 * of inflating again.
	 */
	View rootView;

	/**
	 * 1-based index of the last page appended; tPageCount is the total number of 10-item pages,
	 * and the footer stays while the two differ.
	 */
	public int tCurPage = 1;
	public int tPageCount;
	// 条码评论的数组列表
	private ArrayList<TxmCommentList> txmArraylist;

	private MyTxmCommentAdapter myTxmAdapter;// 显示条码评论的Adpater

	private MyListView lv_pingl;
	private TextView tv_nopl;
	private LinearLayout ll_progress;
	private boolean isNoPingLun = false;// 是否无评论
	public View moreView;// 更多
	public Button bt;
	public RelativeLayout pg;
	/**
	 * False while a load-more is queued or running; messages 4, 5 and 6 set it back to true, and
	 * the scroll path starts a load only while it is true.
	 */
	public boolean isFinishMore = true;
	/**
	 * Set in onScroll and compared with the adapter's item count when scrolling stops.
	 */
	private int lastVisibleIndex;// 最后可见条目

	private static final String ARG_TXM = "arg_txm";
	String goodsname;

	String number;


	private GetTxmPListAsyncTask getTxmPListAsyncTask;


	/**
	 * Stores the barcode in the arguments so it is still there when the system recreates the
	 * fragment; onCreate reads it back into number.
	 */
	public static final Fragment newInstance(String txm) {
		Fragment f = new FrgComments();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_TXM, txm);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey(ARG_TXM)) {
			number = getArguments().getString(ARG_TXM);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lookups and listeners are set only on the first call; later calls return the cached
		// tree.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_comments, container, false);
			lv_pingl = (MyListView) rootView.findViewById(R.id.lv_pingl);
			tv_nopl = (TextView) rootView.findViewById(R.id.tv_nopl);
			ll_progress = (LinearLayout) rootView
					.findViewById(R.id.ll_progress);
			tv_nopl.setOnClickListener(this);
			lv_pingl.setOnScrollListener(new ScrollListener());
			moreView = getActivity().getLayoutInflater().inflate(
					R.layout.moredata, null);
			bt = (Button) moreView.findViewById(R.id.bt_load);
			pg = (RelativeLayout) moreView.findViewById(R.id.pg);
			bt.setOnClickListener(this);
		}

		// A view can have only one parent, so the cached root is detached from the previous
		// container before it is returned; otherwise adding it again would throw
		// IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Callback from the host activity; it replaces the barcode and goods name and restarts from
	 * page 1.
	 */
	@Override
	public void LoadComments(String number,String goodsname) {
		this.number=number;
		this.goodsname=goodsname;
		initPinglun();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The "no comments" text acts as a retry button, which needs a barcode to query.
		case R.id.tv_nopl:
			if (number != null) {
				initPinglun();
			} else {
				Toast.makeText(getActivity(), "获取条形码失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_load:
			// Clearing the flag first stops the scroll listener from queuing a second load while
			// this one runs.
			isFinishMore = false;
			loadMoreData();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the spinner, then fetches page tCurPage + 1 off the UI thread; the result reaches the
	 * views only through mHandler messages 4, 5 or 6.
	 */
	public void loadMoreData() {
		pg.setVisibility(View.VISIBLE);
		bt.setVisibility(View.GONE);
		// Keeps the list that was current when the load began, so message 6 can tell whether a
		// reload has replaced txmArraylist in the meantime.
		final ArrayList<TxmCommentList> list = txmArraylist;

		new Thread() {
			public void run() {
				// Once the last page is reached, no request is made and message 4 just restores
				// the button.
				if (tCurPage < tPageCount) {
					try {
						Bundle bResult = Network.GetTxmPlList(
							tCurPage + 1, 10, number);
						Pair<?, ?> page = null;
						if (bResult.getString("Result").equals("1")) {
							try {
								tPageCount = Integer.parseInt(bResult
										.getString("count"));
								// Rounds the total up to whole pages of 10: a count of 25 gives 25
								// / 10 + 1 = 3, and 30 gives 3.
								if (tPageCount % 10 == 0) {
									tPageCount = tPageCount / 10;
								} else {
									tPageCount = tPageCount / 10 + 1;
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// 新的一页和脚布局在消息6中于UI线程处理
							ArrayList<TxmCommentList> rows = bResult
									.getParcelableArrayList("txmpllist");
							page = Pair.create(list, rows);
						}
						// page stays null when Result is not "1", so message 6 then only refreshes
						// the footer and nothing is appended.
						mHandler.obtainMessage(6, page).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(5);
					}
				} else {
					mHandler.sendEmptyMessage(4);
				}
			};
		}.start();
	}

	/**
	 * Created on the UI thread as a field, so every message and delayed runnable here runs on that
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:// 没数据啦
				isFinishMore = true;
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				break;
			case 5:// 加载出错
				isFinishMore = true;
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Pair<?, ?> page = (Pair<?, ?>) msg.obj;
				// 加载期间评论重新加载过时丢弃这一页
				if (page != null && page.first == txmArraylist) {
					txmArraylist.addAll((ArrayList<TxmCommentList>) page.second);
					tCurPage++;
				}
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				// addFooterView is guarded by the footer count so repeated loads never add the
				// footer twice.
				if (tCurPage != tPageCount) {
					if (lv_pingl.getFooterViewsCount() == 0)
						lv_pingl.addFooterView(moreView);
				} else {
					lv_pingl.removeFooterView(moreView);
				}
				myTxmAdapter.notifyDataSetChanged();
				isFinishMore = true;
				break;

			case 7:
				initPinglun();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Each call starts a new task; the previous one is not cancelled.
	 */
	private void initPinglun() {
		getTxmPListAsyncTask = new GetTxmPListAsyncTask();
		getTxmPListAsyncTask.execute();
	}

	private class GetTxmPListAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		Bundle bResult;

		@Override
		protected void onPreExecute() {
			// The old list is emptied and redrawn right away so stale rows do not show while page
			// 1 loads.
			if (txmArraylist != null)
				txmArraylist.clear();
			if (myTxmAdapter != null)
				myTxmAdapter.notifyDataSetChanged();
			tv_nopl.setVisibility(View.GONE);
			ll_progress.setVisibility(View.VISIBLE);
			lv_pingl.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean b;
			if (goodsname != null) {
				goodsname = goodsname.replaceAll("[^\u4e00-\u9fa5]", "");
			}
			try {
				// Page 1 with 10 rows per page; any exception makes onPostExecute show the retry
				// text.
				bResult = Network.GetTxmPlList(1, 10, number);
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ll_progress.setVisibility(View.GONE);
			if (result) {
				if (bResult != null) {
					if (bResult.getString("Result").equals("1")) {
						isNoPingLun = false;
						lv_pingl.setVisibility(View.VISIBLE);
						tv_nopl.setVisibility(View.GONE);
						// A successful reload resets paging to the first page.
						tCurPage = 1;
						try {
							tPageCount = Integer.parseInt(bResult
									.getString("count"));
							// Here a count of 10 or less, including 0, counts as exactly one page,
							// so no footer is shown; 25 gives 3 pages.
							if (tPageCount <= 10) {
								tPageCount = 1;
							} else {
								if (tPageCount % 10 == 0) {
									tPageCount = tPageCount / 10;
								} else {
									tPageCount = tPageCount / 10 + 1;
								}
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (tCurPage != tPageCount) {
							if (lv_pingl.getFooterViewsCount() == 0) {
								lv_pingl.addFooterView(moreView);
							}
						} else {
							lv_pingl.removeFooterView(moreView);
						}

						if (tPageCount == 0 && txmArraylist != null
								&& txmArraylist.size() > 0)
							lv_pingl.removeFooterView(moreView);
						// This list replaces the previous one, and loadMoreData appends later
						// pages to it.
						txmArraylist = bResult
								.getParcelableArrayList("txmpllist");
						myTxmAdapter = new MyTxmCommentAdapter(
								getActivity(), txmArraylist);
						lv_pingl.setAdapter(myTxmAdapter);
					} else {// 返回的result值不是1，提示无评论信息
						tv_nopl.setText("无评论信息，点击重新加载");
						tv_nopl.setVisibility(View.VISIBLE);
						lv_pingl.setVisibility(View.GONE);
						isNoPingLun = true;
					}
				} else {// 网络访问有问题，也提示无评论信息
					isNoPingLun = true;
					tv_nopl.setText("无评论信息，点击重新加载");
					tv_nopl.setVisibility(View.VISIBLE);
					lv_pingl.setVisibility(View.GONE);
				}
			} else {// 网络访问出现异常，也提示无评论信息
				isNoPingLun = true;
				tv_nopl.setText("无评论信息，点击重新加载");
				tv_nopl.setVisibility(View.VISIBLE);
				lv_pingl.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending delayed loadMoreData runnable and any queued 4–7 messages so none
		// reach the views after the fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Reads the same list object as txmArraylist, so rows appended by message 6 appear after
	 * notifyDataSetChanged without a new adapter.
	 */
	private class MyTxmCommentAdapter extends BaseAdapter {

		Context ctx;

		public MyTxmCommentAdapter(Context ctx,ArrayList<TxmCommentList> list) {
			this.ctx = ctx;
			this.list = list;

		}

		private ArrayList<TxmCommentList> list;

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			public TextView tv_person, tv_name, tv_price, tv_content,
					tv_agree;
			public TextView tv_remark;
			public LinearLayout ll_agree;
			public ImageView iv_agree;
		}

		/**
		 * Only a scratch slot for getView, reset on each call; the click listener uses rowHolder,
		 * captured per row.
		 */
		ViewHolder holder = null;

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.adapter_txmpl, null);
				holder = new ViewHolder();
				holder.tv_person = (TextView) convertView
						.findViewById(R.id.tv_person);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_price = (TextView) convertView
						.findViewById(R.id.tv_price);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.ll_agree = (LinearLayout) convertView
						.findViewById(R.id.ll_agree);
				holder.iv_agree = (ImageView) convertView
						.findViewById(R.id.iv_agree);
				holder.tv_agree = (TextView) convertView
						.findViewById(R.id.tv_agree);
				holder.tv_remark = (TextView) convertView
						.findViewById(R.id.tv_remark);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_name.setText(list.get(position).person);
			holder.tv_person.setText(list.get(position).name);
			holder.tv_price.setText(list.get(position).price);
			holder.tv_content.setText(list.get(position).content);
			// The count is shown with a plus sign, e.g. 4 agrees shows "+4"; the icon and colour
			// below reflect whether this user has already agreed.
			holder.tv_agree.setText("+" + list.get(position).agree);
			holder.tv_remark.setText(list.get(position).remark);

			if (!list.get(position).isAgree) {
				holder.iv_agree
						.setBackgroundResource(R.drawable.icon_zan_normal);
				holder.tv_agree.setTextColor(ColorStateList.valueOf(
						ctx.getResources().getColor(R.color.comment_hui)));
			} else {
				holder.iv_agree
						.setBackgroundResource(R.drawable.icon_zan_pressed);
				holder.tv_agree.setTextColor(ColorStateList.valueOf(
						ctx.getResources().getColor(R.color.comment_red)));
			}
			// 点击时更新本行的视图，而不是最后绑定的那一行
			final ViewHolder rowHolder = holder;
			holder.ll_agree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The update is optimistic and applies once per item: the model and the row
					// change at once, e.g. 4 becomes "+5" and isAgree turns true, so later clicks
					// do nothing.
					if (!list.get(position).isAgree) {
						rowHolder.iv_agree
								.setBackgroundResource(R.drawable.icon_zan_pressed);
						list.get(position).isAgree = true;
						rowHolder.tv_agree.setText("+"
								+ (list.get(position).agree + 1));
						list.get(position).agree++;
						rowHolder.tv_agree.setTextColor(ColorStateList.valueOf(
								ctx.getResources().getColor(R.color.comment_red)));

						// Sends the comment id to the server; the local count has already been
						// raised.
						new ZanAsyncTask().execute(list.get(position).id);
					}
				}
			});
			return convertView;
		}

		// 点赞
		private class ZanAsyncTask extends AsyncTask<String, Void, Boolean> {

			@Override
			protected Boolean doInBackground(String... params) {
				String id = params[0];
				Bundle b = Network.ClickZan(id);
				return b.getString("Result").equals("1");
			}

			/**
			 * The result is not checked; the list is redrawn from the already updated items.
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (myTxmAdapter != null)
					myTxmAdapter.notifyDataSetChanged();
			}
		}
	}

	public class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Publishes the first visible position through a static field of MyListView for that
			// class to read.
			MyListView.firstItemIndex = firstVisibleItem;
			// Example: first visible 0 and 12 visible views give 10, which matches an adapter of
			// 10 rows, so a stop at that point counts as reaching the bottom.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
			// Once every page is loaded, the footer is removed as soon as any part of it is
			// showing.
			if (tCurPage == tPageCount
					&& (bt.getVisibility() == View.VISIBLE || pg
							.getVisibility() == View.VISIBLE)) {
				lv_pingl.removeFooterView(moreView);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a scroll that comes to rest with lastVisibleIndex equal to the row count
			// triggers paging.
			if (myTxmAdapter != null && AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState
					&& lastVisibleIndex == myTxmAdapter.getCount()) {
				if (tCurPage != tPageCount) {// 还不是最后一页，继续加载

					pg.setVisibility(View.VISIBLE);
					bt.setVisibility(View.GONE);
					// The flag is cleared before the 2 s delay, so further idle events during the
					// wait queue no extra loads; onDestroy drops the pending runnable.
					if (isFinishMore) {
						isFinishMore = false;

						mHandler.postDelayed(new Runnable() {
							public void run() {

								loadMoreData();
							}
						}, 2000);
					}
				} else {
					lv_pingl.removeFooterView(moreView);
				}
			}

		}

	}
}
