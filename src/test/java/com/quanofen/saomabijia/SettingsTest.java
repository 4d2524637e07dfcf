/*
 * Drives SetActivity's rows: cache clearing, the rating link, the about screen, the barcode-list
 * update, the version check with APK download, and the feedback screens. Tests change StubServer's
 * static fields to steer the answers and restore them in finally, because they are shared across
 * the test process. Background workers are found by class name through running(), so stored values
 * are read only after those threads have exited. setUp starts the server, marks storage mounted
 * and builds a fresh SetActivity.
 */
package com.quanofen.saomabijia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.net.Network;
import com.quanofen.saomabijia.util.CommentListParcelable;
import com.quanofen.saomabijia.util.CustomAlertDialog;
import com.quanofen.saomabijia.util.DownloadService;
import com.quanofen.saomabijia.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The settings screen, the version check and download, and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private SetActivity settings;

	@Before
	public void setUp() {
		TestSupport.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings = Robolectric.setupActivity(SetActivity.class);
	}

	@Test
	public void cacheRateAboutAndBarcodeList() throws Exception {
		// The file sits in a subfolder of the cache directory, so clearing must reach nested
		// files, not just top-level ones.
		File cached = new File(settings.getCacheDir(), "img/a.png");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		settings.findViewById(R.id.rl_qchc).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm button's work may post back to the main thread, so the looper is idled
		// before checking the file and the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cached.exists());
		assertEquals("缓存清理完成", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.rl_pingjia).performClick();
		// The rating row starts a view intent whose data names this app's package.
		assertEquals(Uri.parse("market://details?id=com.quanofen.saomabijia"),
				shadowOf(settings).getNextStartedActivity().getData());

		settings.findViewById(R.id.rl_about).performClick();
		// The about screen is built from the intent that settings really started, not from one
		// made here.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().endsWith("1.0.0"));

		settings.findViewById(R.id.rl_update).performClick();
		TestSupport.waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		// The toast may come before the worker ends, so the test also waits for GetUpdateTxm to
		// exit before reading the stored version and list.
		TestSupport.waitFor(() -> !running("GetUpdateTxm"));
		assertEquals(StubServer.txmVersion, Util.getTxmVersion());
		// The stored list comes back as one comma-joined string, in the order the server returned
		// the codes.
		assertEquals("6901234567892,6923450657713,6954767410364,6900000000014", Util.getTxm());
		// reading the list leaves no file open
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			Util.getTxm();
			Util.getTxmVersion();
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}

	/** Whether a worker thread of the settings screen is still alive. */
	private static boolean running(String worker) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Worker threads are matched on a class name ending in "$" plus the worker name, the
			// form a nested class such as GetUpdateTxm takes.
			if (thread.getClass().getName().endsWith("$" + worker)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void versionCheckDownloadsANewerApk() throws Exception {
		// These values are static and shared with other tests, so the finally block puts back
		// their defaults even when an assertion fails.
		StubServer.isOpenCp = "1";
		StubServer.type = "1,http://h5.example/scancode/?ean=,3";
		try {
			settings.findViewById(R.id.rl_checknew).performClick();
			// showedToast checks every toast shown, not only the latest, because other toasts may
			// appear after the up-to-date message.
			TestSupport.waitFor(() -> Util.isTxmFileExists() && App.isShowCp
					&& ShadowToast.showedToast("您的版本已经是最新版本"));
			shadowOf(Looper.getMainLooper()).idle();
			// With the server at the same version, no CustomAlertDialog may be shown.
			assertFalse(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
			// The three comma-separated parts of type map in order to getTxmGou 1, getH5Url and
			// getRefreshIndex 3.
			assertEquals(1, App.getTxmGou(settings));
			assertEquals("http://h5.example/scancode/?ean=", App.getH5Url(settings));
			assertEquals(3, App.getRefreshIndex(settings));

			// Raising the server's version makes the next check show the update dialog, whose
			// message names 1.0.1.
			StubServer.version = "1.0.1";
			settings.findViewById(R.id.rl_checknew).performClick();
			TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
			Dialog update = ShadowDialog.getLatestDialog();
			assertTrue(((TextView) update.findViewById(R.id.tv_msg)).getText().toString().contains("1.0.1"));
			// The worker must have exited before the dialog's button is pressed, so it cannot act
			// after the download starts.
			TestSupport.waitFor(() -> !running("GetSoftVersion"));
			update.findViewById(R.id.btn_alert_right).performClick();
			Intent download = shadowOf(settings).getNextStartedService();
			assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
			// Robolectric records started services without running them, so the test builds
			// DownloadService from the recorded intent and calls startCommand itself.
			Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
			final Context app = RuntimeEnvironment.getApplication();
			// The install intent is started on the Application; peek waits without removing it,
			// and the following call takes it.
			TestSupport.waitFor(() -> shadowOf((android.app.Application) app).peekNextStartedActivity() != null);
			Intent install = shadowOf((android.app.Application) app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			assertTrue(apk.getPath().startsWith(App.getDownloadDir()));
			// The APK must land under App.getDownloadDir and match the server's bytes exactly.
			assertArrayEquals(StubServer.apk(), Files.readAllBytes(apk.toPath()));
		} finally {
			StubServer.version = "1.0.0";
			StubServer.isOpenCp = "0";
			StubServer.type = "0,,0";
			App.isShowCp = false;
		}
	}

	@Test
	public void feedbackListAndSubmit() throws Exception {
		settings.findViewById(R.id.rl_yjfk).performClick();
		Intent open = shadowOf(settings).getNextStartedActivity();
		// The feedback key travels as "id" and again as "videoid"; both must match.
		String key = open.getStringExtra("id");
		assertEquals(key, open.getStringExtra("videoid"));
		// Twelve comments posted before the screen opens fill the first page of 10 and leave a
		// second page to load.
		for (int i = 0; i < 12; i++) {
			Network.InsertComment("用户" + i, "意见" + i, key, "");
		}
		ActivityController<PinglunActivity> controller = Robolectric.buildActivity(PinglunActivity.class, open).setup();
		final PinglunActivity feedback = controller.get();
		assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.tv_title)).getText().toString());
		final ListView list = (ListView) feedback.findViewById(R.id.lv_list);
		// header, 10 comments, the "more" footer
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		feedback.findViewById(R.id.bt_load).performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 13);
		SearchAndHistoryTest.pullDown(list);
		// Pulling down reloads the first page, so the count falls back to 12 rows.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 12);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		// The simulated GPS fix is later expected as the submitted comment's remark "30.5,114.25".
		shadowOf((LocationManager) feedback.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		feedback.findViewById(R.id.btn_pinglun).performClick();
		Intent write = shadowOf(feedback).getNextStartedActivity();
		ActivityController<SubmitCommentActivity> submitController = Robolectric.buildActivity(SubmitCommentActivity.class, write).setup();
		final SubmitCommentActivity submit = submitController.get();
		EditText name = (EditText) submit.findViewById(R.id.et_username);
		EditText content = (EditText) submit.findViewById(R.id.et_content);
		// Validation runs in order: empty name, then empty content, then content longer than 140
		// characters; each click must show only the first failing message.
		name.setText("");
		submit.findViewById(R.id.btn_finish).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("小王");
		submit.findViewById(R.id.btn_finish).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// A new char[141] is all NULs, so replacing each one yields exactly 141 characters, one
		// over the limit.
		content.setText(new String(new char[141]).replace('\0', '好'));
		submit.findViewById(R.id.btn_finish).performClick();
		assertEquals("内容不能超过140个字", ShadowToast.getTextOfLatestToast());
		content.setText("扫码很快");
		submit.findViewById(R.id.btn_finish).performClick();
		// Submission finishes the screen with RESULT_OK once the server has accepted the comment.
		TestSupport.waitFor(() -> submit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
		// Reading page 1 back from the server shows the new comment first, with its location
		// stored as the remark.
		ArrayList<CommentListParcelable> sent = Network.GetCommentList(1, 10, key).getParcelableArrayList("commentlist");
		assertEquals("扫码很快|30.5,114.25", sent.get(0).content + "|" + sent.get(0).remark);

		// Delivering RESULT_OK to the feedback screen makes it reload, and the new comment appears
		// at position 1, just below the header.
		shadowOf(feedback).receiveResult(write, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 12
				&& "扫码很快".equals(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_titile)).getText().toString()));

		submitController.destroy();
		// A submit screen built after destroying the first one pre-fills the name, so the name
		// outlives the activity instance.
		SubmitCommentActivity again = Robolectric.buildActivity(SubmitCommentActivity.class, write).setup().get();
		assertEquals("小王", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
	}
}
