/*
 * Robolectric tests of the product screen and the screens it opens, against the server TestSupport
 * starts before each test. Helpers open a product and wait for its name text, follow the next
 * started intent into a built activity, scroll a list to its end, and seed or read comments
 * through Network. Tests cover the lookup and its saved history row, goods and comments paging,
 * empty and unknown results, the H5 page, reviews, likes and the sellers list.
 */
package com.quanofen.saomabijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomabijia.util.TxmCommentList;
import com.quanofen.saomabijia.util.Util;
import com.quanofen.saomiaobijia.db.AccessInfo;
import com.quanofen.saomiaobijia.db.InfoHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The product screen and what hangs off it, against the stand-in web services. */
@RunWith(RobolectricTestRunner.class)
public class ProductScreenTest {
	/**
	 * COLA has a product with goods and sellers, NOODLES is used for comment paging, and CAKE has
	 * a product but no goods or sellers.
	 */
	static final String COLA = "6901234567892";
	static final String NOODLES = "6923450657713";
	static final String CAKE = "6900000000014";

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	static ResultActivity openProduct(String number) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
		intent.putExtra("number", number);
		final ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		// tv_name stays empty until onPostExecute of LookupTask sets the name or 未查到该商品, so
		// non-empty text means the lookup finished.
		TestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.tv_name)).length() > 0);
		return activity;
	}

	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Takes the intent the source activity started last, fails if it targets another class,
		// and builds that activity with it.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Scrolls the list to its end, as a user's fling would, and lets it settle. */
	static void scrollToEnd(ListView list) {
		// Runs queued main-thread work first so the list has laid out its rows and height.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(list.getHeight());
		}
		// After twenty full-height scrolls the idle state is sent straight to the list's scroll
		// listener; the callers then wait for the next page to appear.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void catalogueBarcodeShowsProductAndIsSaved() throws Exception {
		// Read first so the check counts only this screen's lookup, whatever earlier tests did.
		int lookups = StubServer.lookups;
		ResultActivity activity = openProduct(COLA);
		assertEquals(lookups + 1, StubServer.lookups);
		assertEquals("可口可乐", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("￥3.00", ((TextView) activity.findViewById(R.id.tv_price)).getText().toString());
		assertEquals("中国上海", ((TextView) activity.findViewById(R.id.tv_place)).getText().toString());
		// Takes the last row as the one this screen saved: type 1, the barcode, and the three
		// fields LookupTask found.
		ArrayList<AccessInfo> saved = new InfoHelper(activity).getAccessInfos();
		AccessInfo last = saved.get(saved.size() - 1);
		assertEquals("1", last.getSaoMaType());
		assertEquals(COLA, last.getSaoMaTypeContent());
		assertEquals("可口可乐|3.00|中国上海", last.getSaoMaContent() + "|" + last.getSaoMaPrice() + "|" + last.getSaoMaPlace());
	}

	@Test
	public void goodsArePagedAndOpenTheirPage() throws Exception {
		ResultActivity activity = openProduct(COLA);
		final ListView list = (ListView) activity.findViewById(R.id.lv_taobao);
		// 22 rows: header, the first 20 goods (GetTaobaoUrl.PAGE_SIZE) and a footer.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 22);
		scrollToEnd(list);
		// header + 25 goods, the footer gone after the last page
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 26);
		// Position 1 is the first good, since position 0 is the header.
		list.performItemClick(null, 1, 1);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith("http://item.example/item.htm?id="));

		// leaving a product while its goods still load, and an unknown one while it is looked up:
		// their answers arrive after the screens are gone
		List<Runnable> held = new ArrayList<Runnable>();
		// From here every AsyncTask is queued in held instead of running, so the test chooses when
		// each background step and its result happen.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// Running the first held task and idling completes this screen's lookup, so its goods load
		// is started but still held when the screen is destroyed.
		ActivityController<ResultActivity> left = Robolectric.buildActivity(ResultActivity.class, activity.getIntent()).setup();
		held.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		left.pause().stop().destroy();
		Intent unknown = new Intent(activity.getIntent()).putExtra("number", "6900000000021");
		Robolectric.buildActivity(ResultActivity.class, unknown).setup().pause().stop().destroy();
		// Draining the queue delivers each late result to a destroyed screen; the test passes if
		// none of them throws.
		while (!held.isEmpty()) {
			held.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void noGoodsOrNoNameShowTheRetryText() throws Exception {
		final TextView cake = (TextView) openProduct(CAKE).findViewById(R.id.tv_notaobao);
		// Waits because the goods request ends asynchronously after the lookup.
		TestSupport.waitFor(() -> cake.getVisibility() == View.VISIBLE);
		assertEquals("暂无商品记录,点击重试", cake.getText().toString());
		// The unknown barcode yields an empty name, which the goods list answers with a different
		// message.
		final TextView unknown = (TextView) openProduct("6900000000021").findViewById(R.id.tv_notaobao);
		TestSupport.waitFor(() -> unknown.getVisibility() == View.VISIBLE);
		assertEquals("未获取到商品名称", unknown.getText().toString());
	}

	@Test
	public void h5PageStandsInOnlyForBarcodesOutsideTheList() throws Exception {
		// Settings as App.updateType parses them: txmgou 1, the H5 base address, refreshindex 2.
		App.updateType(RuntimeEnvironment.getApplication(), "1,http://h5.example/scancode/?ean=,2");
		// Writes CAKE into the barcode file so that it counts as listed.
		Util.writeToSDcardFile("2:" + CAKE);
		final ResultActivity listed = openProduct(CAKE);
		// A listed barcode keeps the usual no-goods panel while the web panel stays gone.
		TestSupport.waitFor(() -> listed.findViewById(R.id.tv_notaobao).isShown());
		assertEquals(View.GONE, listed.findViewById(R.id.ll_web).getVisibility());

		final ResultActivity unlisted = openProduct("6900000000021");
		TestSupport.waitFor(() -> unlisted.findViewById(R.id.ll_web).getVisibility() == View.VISIBLE);
		// The loaded H5 address is the stored base with the barcode appended.
		assertEquals("http://h5.example/scancode/?ean=6900000000021",
				shadowOf((WebView) unlisted.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void commentsPageOnScrollAndALikeCountsOnce() throws Exception {
		// 25 comments make three pages of 10, 10 and 5.
		ResultActivity activity = openComments(NOODLES, 25);
		final ListView list = (ListView) activity.findViewById(R.id.lv_pingl);
		// the footer's button loads the next page too
		ListAdapter rows = list.getAdapter();
		// The footer is the last adapter row. Building its view and clicking bt_load brings the
		// second page: header, 20 rows and footer.
		rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.bt_load).performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 22);
		scrollToEnd(list);
		// header + 25 comments, the footer gone after the third page
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 26);

		// Child 1 is the row after the first visible one, matching item getFirstVisiblePosition()
		// + 1 read below.
		View row = list.getChildAt(1);
		row.findViewById(R.id.ll_agree).performClick();
		// A second tap must not count again: the text stays +1 and the server total stays 1.
		row.findViewById(R.id.ll_agree).performClick();
		assertEquals("+1", ((TextView) row.findViewById(R.id.tv_agree)).getText().toString());
		final String likedId = ((TxmCommentList) list.getItemAtPosition(list.getFirstVisiblePosition() + 1)).id;
		TestSupport.waitFor(() -> agreeAtServer(NOODLES, likedId) == 1);
		// Once the count reaches 1, the pause gives any second request time to arrive before
		// checking again.
		Thread.sleep(300);
		assertEquals(1, agreeAtServer(NOODLES, likedId));
	}

	/** Adds comments to the barcode, opens its product and the comments tab: header, 10 rows, footer. */
	static ResultActivity openComments(String ean, int comments) throws Exception {
		// Each comment is inserted straight through Network with its index in two fields, so rows
		// can be told apart.
		for (int i = 0; i < comments; i++) {
			Network.InsertTXMComment(ean, "p" + i, "商品" + ean, "1.00", "评论" + i, "天津");
		}
		ResultActivity activity = openProduct(ean);
		activity.findViewById(R.id.btn_comments).performClick();
		final ListView list = (ListView) activity.findViewById(R.id.lv_pingl);
		// 12 rows: header, the first 10 comments and the footer.
		TestSupport.waitFor(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == 12);
		return activity;
	}

	static int agreeAtServer(String ean, String id) {
		// Reads up to 100 comments in one page so the liked one is found; -1 means it was not
		// there.
		ArrayList<TxmCommentList> page = Network.GetTxmPlList(1, 100, ean).getParcelableArrayList("txmpllist");
		for (TxmCommentList c : page) {
			if (c.id.equals(id)) {
				return c.agree;
			}
		}
		return -1;
	}

	@Test
	public void aSentReviewAppearsInTheReloadedComments() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A fixed device id for the first review; the last part of the test clears it.
		shadowOf(tm).setDeviceId("867530912345678");
		ResultActivity product = openComments(COLA, 12);
		final ListView list = (ListView) product.findViewById(R.id.lv_pingl);
		// 12 comments fit in pages of 10 and 2, so no footer remains.
		scrollToEnd(list);
		// the second page is the last: header + 12 comments
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 13);
		product.findViewById(R.id.btn_pingjia).performClick();
		final PingJiaActivity review = follow(product, PingJiaActivity.class);
		// The review screen is prefilled with the name ResultActivity passed in its intent.
		assertEquals("可口可乐", ((EditText) review.findViewById(R.id.et_name)).getText().toString());
		review.findViewById(R.id.btn_submit).performClick();
		// An empty review is refused with a toast and the screen stays open.
		assertEquals("说点什么吧！", ShadowToast.getTextOfLatestToast());

		((EditText) review.findViewById(R.id.et_content)).setText("比超市便宜");
		review.findViewById(R.id.btn_submit).performClick();
		TestSupport.waitFor(() -> review.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());

		// Hands the result to the product screen's onActivityResult, which reloads the comments
		// for the same barcode.
		shadowOf(product).receiveResult(review.getIntent(), Activity.RESULT_OK, null);
		// The new review must come back as the first comment row, right after the header.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1
				&& "比超市便宜".equals(((TxmCommentList) list.getItemAtPosition(1)).content));

		// a device without telephony has no device id
		shadowOf(tm).setDeviceId(null);
		final PingJiaActivity noPhone = Robolectric.buildActivity(PingJiaActivity.class, review.getIntent()).setup().get();
		((EditText) noPhone.findViewById(R.id.et_content)).setText("没有电话卡");
		noPhone.findViewById(R.id.btn_submit).performClick();
		TestSupport.waitFor(() -> noPhone.isFinishing());
	}

	@Test
	public void moreShopsListSellersOrTheNoDataPanel() throws Exception {
		ResultActivity product = openProduct(COLA);
		product.findViewById(R.id.btn_moreshop).performClick();
		MoreShopActivity shops = follow(product, MoreShopActivity.class);
		final ListView list = (ListView) shops.findViewById(R.id.lv_shop);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The first seller's URL ends with the barcode and 0.
		assertEquals("http://shop.example/" + COLA + "/0",
				shadowOf(shops).getNextStartedActivity().getStringExtra("url"));

		Intent none = new Intent(RuntimeEnvironment.getApplication(), MoreShopActivity.class).putExtra("ean", CAKE);
		final MoreShopActivity empty = Robolectric.buildActivity(MoreShopActivity.class, none).setup().get();
		// CAKE has no sellers, so the no-data panel shows instead of a list.
		TestSupport.waitFor(() -> empty.findViewById(R.id.ll_nodata).getVisibility() == View.VISIBLE);
	}
}
