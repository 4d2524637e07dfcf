/*
 * ListView with a pull-to-refresh header. The header text view starts hidden by a negative top
 * padding equal to its height, and touch moves grow that padding as the finger goes down. A drag
 * counts only when the static firstItemIndex is 0. Releasing past the threshold shows 正在刷新... and
 * calls the listener; the owner must then call onRefreshComplete to hide the header again.
 */
package com.quanofen.saomabijia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新的ListView，第0项为下拉刷新的头布局
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** 列表第一个可见项，由各页面的滚动监听更新 */
	public static int firstItemIndex;
	/** 下拉超过这个距离松手即刷新 */
	private static final int REFRESH_DISTANCE = 120;

	private TextView headView;
	private int headHeight;
	private OnRefreshListener refreshListener;
	private float startY = -1;
	private boolean isRefreshing;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = new TextView(context);
		headView.setGravity(android.view.Gravity.CENTER);
		headView.setText("下拉刷新");
		// measure(0, 0) measures unconstrained, giving the natural text height before any layout.
		headView.measure(0, 0);
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		isRefreshing = false;
		headView.setText("下拉刷新");
		headView.setPadding(0, -headHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = firstItemIndex == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0 && !isRefreshing) {
				// The header moves by half the finger travel. A 200 px drag gives pull 100, which
				// is over REFRESH_DISTANCE / 2 = 60, so the text reads 松开刷新.
				int pull = (int) (ev.getY() - startY) / 2;
				headView.setText(pull > REFRESH_DISTANCE / 2 ? "松开刷新" : "下拉刷新");
				headView.setPadding(0, Math.max(pull, 0) - headHeight, 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && !isRefreshing) {
				// Uses the raw travel, so 120 px here matches the 60 px of padding at which the
				// text switched.
				if (ev.getY() - startY > REFRESH_DISTANCE && refreshListener != null) {
					isRefreshing = true;
					headView.setText("正在刷新...");
					headView.setPadding(0, 0, 0, 0);
					refreshListener.onRefresh();
				} else {
					onRefreshComplete();
				}
			}
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
