/*
 * Covers both search screens' history, paging and re-searching of goods on TaoByNameActivity, and
 * the scan history list stored through InfoHelper. searchHistory is one script run against both
 * search screens, with their input field, target activity and extra name as parameters. pullDown
 * builds the drag gesture that the scan and settings tests also use. record writes rows straight
 * through InfoHelper so the history screen opens on known data. setUp starts only the shared
 * server; scanHistory marks storage mounted itself, because it checks that an image file is
 * deleted.
 */
package com.quanofen.saomabijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomiaobijia.db.AccessInfo;
import com.quanofen.saomiaobijia.db.InfoHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The barcode and name searches, goods by name, and the scan history. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndHistoryTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/** Empty field, two searches kept &-joined and listed, a tap on one, then clearing. */
	private static void searchHistory(Class<? extends Activity> screen, int field, Class<?> next,
			String extra, String first, String second) {
		// The controller is kept, not just the activity, so the later pause and resume cycles can
		// be driven on the same instance.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Activity search = controller.get();
		search.findViewById(R.id.btn_search).performClick();
		// Both screens are expected to show this same toast when searching with an empty field.
		assertEquals("条形码不能为空", ShadowToast.getTextOfLatestToast());
		// Each entry must open the target screen with that exact entry in the given extra before
		// the next one is typed.
		for (String entry : new String[] { first, second }) {
			((EditText) search.findViewById(field)).setText(entry);
			search.findViewById(R.id.btn_search).performClick();
			Intent opened = shadowOf(search).getNextStartedActivity();
			assertEquals(next.getName(), opened.getComponent().getClassName());
			assertEquals(entry, opened.getStringExtra(extra));
		}
		// The list is checked only after a pause and resume, so the saved history is expected to
		// be reloaded on resume.
		controller.pause().resume();
		ListView list = (ListView) search.findViewById(R.id.lv_tiaoma);
		assertEquals(2, list.getAdapter().getCount());
		// Entries are listed in the order they were searched: the second search sits at position
		// 1.
		assertEquals(second, list.getAdapter().getItem(1));
		// Tapping the row starts the target screen again with that row's entry, without retyping
		// it.
		list.performItemClick(null, 1, 1);
		assertEquals(second, shadowOf(search).getNextStartedActivity().getStringExtra(extra));

		search.findViewById(R.id.btn_clear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the confirmed dialog posted, and another resume then has to show
		// the empty state: ll_list gone and tv_nodata visible.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		assertEquals(View.GONE, search.findViewById(R.id.ll_list).getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.tv_nodata).getVisibility());
	}

	@Test
	public void barcodeSearchHistory() {
		// The barcode screen reads et_ewm and passes the code to ResultActivity as "number".
		searchHistory(SearChByTiaomaAcitivity.class, R.id.et_ewm, ResultActivity.class, "number",
				"6901234567892", "6954767410364");
	}

	@Test
	public void nameSearchHistory() {
		// The name screen reads et_name and passes the name to TaoByNameActivity as "name".
		searchHistory(MySearchByGoodsNameActivity.class, R.id.et_name, TaoByNameActivity.class, "name",
				"可口可乐", "农夫山泉");
	}

	@Test
	public void goodsByNamePageRefreshAndSearch() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaoByNameActivity.class).putExtra("name", "可口可乐");
		final TaoByNameActivity activity = Robolectric.buildActivity(TaoByNameActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_taobao);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 22);

		// The refresh is detected by a new adapter instance, because the row count stays at 22
		// after the first page reloads.
		final ListAdapter before = list.getAdapter();
		pullDown(list);
		TestSupport.waitFor(() -> list.getAdapter() != before);
		assertEquals(22, list.getAdapter().getCount());
		ProductScreenTest.scrollToEnd(list);
		// Scrolling to the end fetches the next page, raising the count from 22 to 26, so that
		// page adds four rows.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 26);
		// Position 25, the last of the 26 rows, must start a screen whose "url" extra points at an
		// item page.
		list.performItemClick(null, 25, 25);
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").startsWith("http://item.example/"));

		((EditText) activity.findViewById(R.id.et_goodsname)).setText("农夫山泉");
		activity.findViewById(R.id.btn_search).performClick();
		// A new search replaces the list rather than appending to it: the count drops to 3.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);

		((EditText) activity.findViewById(R.id.et_goodsname)).setText("桂花糕");
		activity.findViewById(R.id.btn_search).performClick();
		final TextView none = (TextView) activity.findViewById(R.id.tv_notaobao);
		// A name with no goods shows tv_notaobao, with text inviting a retry, instead of list
		// rows.
		TestSupport.waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertEquals("暂无商品记录,点击重试", none.getText().toString());
	}

	/** A finger pulling the list down from its top. */
	static void pullDown(ListView list) {
		// All three events share downTime t, so they form one gesture: down at y 10, a move to y
		// 300 after 100 ms, then up, a 290-pixel drag downward from near the top.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	private static void record(InfoHelper db, String id, String type, String code, String content,
			String time, String price, String place) {
		AccessInfo info = new AccessInfo();
		info.setSaoMaID(id);
		// The id doubles as the image name, so record "102" owns the picture SaoMaBiJia/102.png
		// created in scanHistory.
		info.setSaoMaImageName(id);
		info.setSaoMaType(type);
		info.setSaoMaTypeContent(code);
		info.setSaoMaContent(content);
		info.setSaoMaTime(time);
		info.setSaoMaPrice(price);
		info.setSaoMaPlace(place);
		db.create(info);
	}

	@Test
	public void scanHistory() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InfoHelper db = new InfoHelper(RuntimeEnvironment.getApplication());
		// One product row of type "1" with price and place, and one row of type "2" with empty
		// price and place, both set 5 minutes apart.
		record(db, "101", "1", "6901234567892", "可口可乐", "2026-12-17 10:00:00", "3.00", "中国上海");
		record(db, "102", "2", "http://www.example.com", "链接", "2026-12-17 10:05:00", "", "");
		// Only record 102 gets a picture, so deleting that row can be checked by the file
		// disappearing.
		File picture = new File(Environment.getExternalStorageDirectory(), "SaoMaBiJia/102.png");
		picture.getParentFile().mkdirs();
		assertTrue(picture.createNewFile());

		SaoMaHistoryActivity history = Robolectric.setupActivity(SaoMaHistoryActivity.class);
		// The history screen is expected to add no views to rl_ad.
		assertEquals(0, ((android.view.ViewGroup) history.findViewById(R.id.rl_ad)).getChildCount());
		ListView list = (ListView) history.findViewById(R.id.lv_histroy);
		assertEquals(2, list.getAdapter().getCount());
		// Position 0 shows record 102, which was inserted last and has the later time, so the
		// newest row comes first.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("http://www.example.com", ((TextView) newest.findViewById(R.id.tv_typecontent)).getText().toString());

		// Position 1 is record 101; it opens ResultActivity with its place in "palce" and its code
		// in "number".
		list.performItemClick(null, 1, 1);
		Intent product = shadowOf(history).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("中国上海", product.getStringExtra("palce"));
		assertEquals("6901234567892", product.getStringExtra("number"));

		// The long-click listener is called directly with a null view; choosing the first dialog
		// item removes row 0 and its picture.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(picture.exists());

		// tv_delete clears everything after confirmation: the adapter and the database must both
		// end up empty.
		history.findViewById(R.id.tv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(db.getAccessInfos().isEmpty());
	}
}
