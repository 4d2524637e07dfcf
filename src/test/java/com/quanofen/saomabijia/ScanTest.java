/*
 * Drives MainActivity under Robolectric through the scan flow, the text-result screen and the
 * photographed-name flow, checking which screen each step starts and with which extras. setUp
 * prepares the shared server, the media provider and mounted storage, and only then builds a fresh
 * MainActivity for every test. scan() presses the scan button, answers the captured camera intent
 * with a bitmap in the "data" extra and returns whatever the activity starts next. code() turns
 * ZXing output into those bitmaps. The photo test instead writes a PNG to the Uri from
 * EXTRA_OUTPUT before delivering the result, because that flow reads the file rather than an
 * extra.
 */
package com.quanofen.saomabijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.util.MyListView;
import com.quanofen.saomiaobijia.db.AccessInfo;
import com.quanofen.saomiaobijia.db.InfoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Scanning a code, acting on a text result, and a product name read from a photo. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	/**
	 * Rebuilt in setUp for each test, so no test sees screens or started intents left by another.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Services and storage state are set before setupActivity, so anything the activity reads
		// while starting and resuming already sees them.
		TestSupport.startServer();
		TestSupport.registerMediaScanner();
		// Mounted storage is required because the text-result test checks for a PNG under the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.setupActivity(MainActivity.class);
	}

	/** The camera app's answer to the scan button: a picture of the code. */
	private Intent scan(Bitmap picture) {
		main.findViewById(R.id.btn_scan).performClick();
		// getNextStartedActivity removes the intent it returns, so the call at the end sees only
		// what the result handler started, or null when it started nothing, which the blank-bitmap
		// case relies on.
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture travels back as the "data" extra, the form in which a capture without an
		// output file returns its bitmap.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		return shadowOf(main).getNextStartedActivity();
	}

	private static Bitmap code(String text, BarcodeFormat format) throws Exception {
		// The bitmap is sized from the returned matrix rather than from 300 and 150, so its
		// dimensions always match the modules read below.
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, 150);
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				// Set modules become black pixels and clear ones white, giving an opaque two-tone
				// image for the decoder.
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}

	@Test
	public void scannedCodesOpenTheirScreens() throws Exception {
		// A 13-digit EAN code opens ResultActivity with the digits unchanged in "number".
		Intent product = scan(code("6901234567892", BarcodeFormat.EAN_13));
		assertEquals(ResultActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("6901234567892", product.getStringExtra("number"));

		Intent text = scan(code("http://www.example.com/a?b=1", BarcodeFormat.QR_CODE));
		assertEquals(TxtResultActivity.class.getName(), text.getComponent().getClassName());
		assertEquals("http://www.example.com/a?b=1", text.getStringExtra("number"));
		// The default of true makes this fail if islishi is missing, so the intent must set it to
		// false explicitly.
		assertFalse(text.getBooleanExtra("islishi", true));
		// The record is checked only after TxtResultActivity has been built, and the newest one is
		// taken as the last element that getAccessInfos returns.
		Robolectric.buildActivity(TxtResultActivity.class, text).setup();
		ArrayList<AccessInfo> saved = new InfoHelper(main).getAccessInfos();
		AccessInfo record = saved.get(saved.size() - 1);
		assertEquals("2", record.getSaoMaType());
		assertEquals("http://www.example.com/a?b=1", record.getSaoMaTypeContent());
		// The image file is named after the record's SaoMaImageName and must exist as a plain file
		// under SaoMaBiJia.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SaoMaBiJia/" + record.getSaoMaImageName() + ".png").isFile());

		// A blank 200x100 bitmap holds no code: nothing is started, so scan returns null, and only
		// a toast is shown.
		assertNull(scan(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		assertEquals("未识别到条码，请重新扫描", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textResultButtons() {
		// The text mixes non-ASCII characters, a space and an ampersand, so the query check below
		// passes only if the text goes through Uri.encode.
		Intent intent = new Intent(main, TxtResultActivity.class).putExtra("number", "牛奶 a&b")
				.putExtra("time", "2026-12-17 10:00:00");
		TxtResultActivity result = Robolectric.buildActivity(TxtResultActivity.class, intent).setup().get();
		// The first button's click must start a view intent whose data is the search address with
		// the encoded text as its wd parameter.
		result.findViewById(R.id.btn_baidu).performClick();
		assertEquals(Uri.parse("http://www.baidu.com/s?wd=" + Uri.encode("牛奶 a&b")),
				shadowOf(result).getNextStartedActivity().getData());
		result.findViewById(R.id.btn_liulanqi).performClick();
		// Text that is not a web address starts nothing from btn_liulanqi; the only response is
		// the toast checked next.
		assertNull(shadowOf(result).getNextStartedActivity());
		assertEquals("您扫描的不是标准网址不能通过浏览器打开", ShadowToast.getTextOfLatestToast());
		result.findViewById(R.id.btn_share).performClick();
		// Sharing goes through a chooser, and the raw, unencoded text is carried in EXTRA_TEXT of
		// the wrapped intent.
		Intent chooser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("牛奶 a&b", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// The same intent is reused with a new "number", so a second activity is built with an
		// https address, which btn_liulanqi opens directly as the view data.
		intent.putExtra("number", "https://m.example.com/x");
		result = Robolectric.buildActivity(TxtResultActivity.class, intent).setup().get();
		result.findViewById(R.id.btn_liulanqi).performClick();
		assertEquals(Uri.parse("https://m.example.com/x"), shadowOf(result).getNextStartedActivity().getData());
	}

	@Test
	public void aPhotographedNameListsItsGoods() throws Exception {
		main.findViewById(R.id.btn_photo).performClick();
		Intent camera = shadowOf(main).getNextStartedActivity();
		// The photo is written to output.getPath(), so this flow depends on the EXTRA_OUTPUT Uri
		// naming a plain file.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(340, 130, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(64);
		// One line of 64-pixel text drawn on a 340x130 white canvas gives the recognizer a single
		// clear word to read.
		canvas.drawText("可口可乐", 40, 90, paint);
		FileOutputStream out = new FileOutputStream(output.getPath());
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The result carries no data intent, since the picture is read from the file just written.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

		Intent next = shadowOf(main).getNextStartedActivity();
		// The next intent's "name" extra is "1", not the recognized text; the text shows up only
		// in et_goodsname once TaoByNameActivity has run.
		assertEquals("1", next.getStringExtra("name"));
		final TaoByNameActivity search = Robolectric.buildActivity(TaoByNameActivity.class, next).setup().get();
		final ListView list = (ListView) search.findViewById(R.id.lv_taobao);
		// header, the first 20 goods, the footer
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 22);
		assertEquals("可口可乐", ((EditText) search.findViewById(R.id.et_goodsname)).getText().toString());

		// a photo with no words gives no name, and pulling the empty list then must not crash
		photo.eraseColor(Color.WHITE);
		// The same file is overwritten with an all-white image, and a second activity is built
		// from the same intent, so recognition runs again and finds nothing.
		out = new FileOutputStream(output.getPath());
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		final TaoByNameActivity unread = Robolectric.buildActivity(TaoByNameActivity.class, next).setup().get();
		TestSupport.waitFor(() -> "扫描失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// A one-slot array holds any throwable from another thread, so the assertion at the end
		// can see a crash that would otherwise reach only the previous handler.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			// MyListView.firstItemIndex is static, so it is set explicitly rather than left at
			// whatever an earlier list in this process wrote.
			MyListView.firstItemIndex = 0;
			SearchAndHistoryTest.pullDown((ListView) unread.findViewById(R.id.lv_taobao));
			// The sleep gives work started by the pull time to post back, and idling the main
			// looper then runs those posts, so a failure in them lands in crash before the handler
			// is restored.
			Thread.sleep(1500);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Restored in finally, so later tests in the same process keep the original handler
			// even when the pull throws.
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
		assertNull(crash[0]);
	}
}
