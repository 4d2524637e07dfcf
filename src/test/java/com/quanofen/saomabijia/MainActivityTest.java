/*
 * Robolectric test that clicks each of the six home buttons in turn and checks the next started
 * intent. The two camera buttons are checked by their capture action and the rest by target class
 * name.
 */
package com.quanofen.saomabijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import com.quanofen.saomabijia.hw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachHomeButtonLeadsToItsScreen() {
		TestSupport.registerMediaScanner();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		int[] buttons = { R.id.btn_scan, R.id.btn_photo, R.id.btn_tiaoma, R.id.btn_name,
				R.id.btn_history, R.id.btn_set };
		String[] targets = { MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_IMAGE_CAPTURE,
				SearChByTiaomaAcitivity.class.getName(), MySearchByGoodsNameActivity.class.getName(),
				SaoMaHistoryActivity.class.getName(), SetActivity.class.getName() };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the one
			// its own click started.
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Camera intents carry an action but no component, so the compared value comes from
			// whichever the intent has.
			assertEquals(targets[i], next.getComponent() == null ? next.getAction()
					: next.getComponent().getClassName());
		}
	}
}
