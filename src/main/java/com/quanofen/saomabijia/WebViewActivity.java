/*
 * Runs an in-app browser that loads the URL passed in the intent extras, with back, forward, home,
 * reload and close buttons. onCreate reads the URL, then findViewId, init and setEvents run in
 * that order, since init and setEvents use the views found first. After each page load,
 * myWebViewClient hides the progress views and updates the enabled state and image of the back and
 * forward buttons from the WebView history. myWebChromeClient moves the progress bar. The hardware
 * back key steps back through page history before it leaves the activity.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanofen.saomabijia.hw.R;

import java.util.ArrayList;

public class WebViewActivity extends Activity implements View.OnClickListener {

	/**
	 * 名字：WebViewActivity 描述：浏览器
	 */
	private ArrayList<String> list;
	private WebView webview;
	private ProgressBar pb;
	private TextView cprogressbar;
	/**
	 * onCreate overwrites this with the "url" extra, so the page loaded is the one the caller
	 * passes in.
	 */
	private String url = "http://m.hunantv.com/#/index"; // 设置初始的地址

	private Button btn_back;
	private Button btn_foward;
	private Button btn_menu;
	private ImageView btn_first;
	private Button btn_stop;

	private PopupWindow pop;
	private View popview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		list = new ArrayList<String>();
		list.add("取消加载");
		list.add("收藏");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must supply extras, because the bundle is used without a null check.
		url = bundle.getString("url");
		findViewId();
		init();
		setEvents();

	}

	/**
	 * 获取布局中的ID
	 */
	private void findViewId() {
		webview = (WebView) findViewById(R.id.webview);
		pb = (ProgressBar) findViewById(R.id.progressbar);
		cprogressbar = (TextView) findViewById(R.id.cprogressbar);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_foward = (Button) findViewById(R.id.btn_foward);
		btn_first = (ImageView) findViewById(R.id.btn_first);
		btn_menu = (Button) findViewById(R.id.btn_menu);

		btn_stop = (Button) findViewById(R.id.btn_stop);
		// This button reloads the page rather than stopping it.
		btn_stop.setEnabled(true);
		btn_stop.setBackgroundResource(R.drawable.webviewtab_refresh);// 将按钮设置为刷新的
	}

	/**
	 * 初始化WebView
	 */
	private void init() {
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置是否使用JavaScript脚本
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置是否允许JavaScript脚本自动打开窗口
		webSettings.setBlockNetworkImage(false);// 设置是否加载图片
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setDatabaseEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
		// The WebView database files go in the app's private "cache" directory.
		String appCachePath = this.getDir("cache", Activity.MODE_PRIVATE)
				.getPath();
		webSettings.setDatabasePath(appCachePath);

		// The progress views show before the first load and are hidden by onPageFinished or when
		// progress reaches 100.
		pb.setVisibility(View.VISIBLE);
		cprogressbar.setVisibility(View.VISIBLE);
		pb.setMax(100);
		webview.loadUrl(url);
		webview.setWebViewClient(new myWebViewClient());
		webview.setWebChromeClient(new myWebChromeClient());
	}

	/**
	 * 设置监听事件
	 */

	private void setEvents() {
		btn_back.setOnClickListener(this);
		btn_foward.setOnClickListener(this);
		// Both buttons start disabled; onPageFinished enables them once the history allows moving
		// that way.
		btn_back.setEnabled(false);
		btn_back.setBackgroundResource(R.drawable.webviewtab_backl);
		btn_foward.setBackgroundResource(R.drawable.webviewtab_forward);
		btn_foward.setEnabled(false);

		btn_first.setOnClickListener(this);
		btn_menu.setOnClickListener(this);
		btn_stop.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While there is history, back moves to the previous page; otherwise the default handling
		// runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added shows no options menu.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_stop:
			webview.reload();
			break;
		case R.id.btn_back:
			if (webview.canGoBack()) {
				webview.goBack();
			}
			// Updates the forward button from the current history right away; onPageFinished
			// updates both buttons again when the page has loaded.
			if (webview.canGoForward()) {
				btn_foward.setEnabled(true);
				btn_foward.setBackgroundResource(R.drawable.webviewtab_forward);
			} else {
				btn_foward.setEnabled(false);
				btn_foward
						.setBackgroundResource(R.drawable.webviewtab_forward_disable);
			}
			break;
		case R.id.btn_foward:
			if (webview.canGoForward()) {
				webview.goForward();
			}
			if (webview.canGoBack()) {
				btn_back.setEnabled(true);
				btn_back.setBackgroundResource(R.drawable.webviewtab_backl);
			} else {
				btn_back.setEnabled(false);
				btn_back.setBackgroundResource(R.drawable.webviewtab_back_disable);
			}
			break;
		case R.id.btn_first:
			WebBackForwardList mWebBackForwardList = webview
					.copyBackForwardList();
			// goBackOrForward(-x) moves to history index 0; for example, at index 3 it steps back
			// 3 entries to the first page.
			int x = mWebBackForwardList.getCurrentIndex();
			webview.goBackOrForward(-x);// 注意-x
			break;
		case R.id.btn_menu:
			// The menu button closes the browser.
			finish();
			break;

		}

	}

	/**
	 * 这个内部类的功能就是让链接在此屏幕中打开，不另起浏览器
	 * 
	 */
	private class myWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the progress views after each finished load, including the case where progress
			// never reported 100.
			if (pb.getVisibility() == View.VISIBLE) {
				pb.setVisibility(View.GONE);
			}
			if (cprogressbar.getVisibility() == View.VISIBLE) {
				cprogressbar.setVisibility(View.GONE);
			}
			if (webview.canGoForward()) {
				btn_foward.setEnabled(true);
				btn_foward.setBackgroundResource(R.drawable.webviewtab_forward);
			} else {
				btn_foward.setEnabled(false);
				btn_foward
						.setBackgroundResource(R.drawable.webviewtab_forward_disable);
			}
			if (webview.canGoBack()) {
				btn_back.setEnabled(true);
				btn_back.setBackgroundResource(R.drawable.webviewtab_backl);
			} else {
				btn_back.setEnabled(false);
				btn_back.setBackgroundResource(R.drawable.webviewtab_back_disable);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Shows the progress views again for link navigation; the super call keeps the load
			// inside this WebView.
			pb.setVisibility(View.VISIBLE);
			cprogressbar.setVisibility(View.VISIBLE);
			pb.setMax(100);
			return super.shouldOverrideUrlLoading(view, url);

		}

	}

	// 设置进度条
	private class myWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// newProgress runs from 0 to 100, matching setMax(100); at 100 both progress views are
			// hidden.
			pb.setProgress(newProgress);
			if (newProgress == 100) {
				pb.setVisibility(View.GONE);
				cprogressbar.setVisibility(View.GONE);
			}
			pb.postInvalidate();

			super.onProgressChanged(view, newProgress);
		}
	}

}
