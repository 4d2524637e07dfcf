/*
 * Shows the about screen. The status bar takes the title colour and the title reads 关于. One text
 * line joins the app name with the installed version name, and the back arrow finishes the
 * activity.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanofen.saomabijia.hw.R;

/**
 * 关于：显示应用名称和版本号
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		App.SetSatus(this);
		((TextView) findViewById(R.id.tv_title)).setText("关于");
		// Stays empty if the package lookup fails, so the line then ends at "版本:".
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.app_name) + " 版本:" + version);
		findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
