/*
 * Application object that keeps process-wide state. On start it reads the last known position of
 * each enabled location provider and subscribes to updates. Each fix is stored as a BDLocation,
 * and its city is resolved on a background thread into mCity. It also offers static helpers for
 * the screens: status bar colouring, the download directory, and three settings that are parsed
 * from a comma-separated string into a private preferences file and read back with defaults of 0
 * or an empty string.
 */
package com.quanofen.saomabijia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.baidu.location.BDLocation;
import com.quanofen.saomabijia.hw.R;
import com.quanofen.saomabijia.util.Util;

import java.util.List;

public class App extends Application implements LocationListener {
	/** 是否显示插屏/横幅广告，由版本文件的第四项决定 */
	public static boolean isShowCp = false;
	/** 当前定位所在城市 */
	public static String mCity = "";
	/**
	 * Last fix, rebuilt from the platform Location with latitude and longitude only; null until a
	 * first fix arrives.
	 */
	private static BDLocation bdLocation;

	private static final String SP_NAME = "apptype";

	@Override
	public void onCreate() {
		super.onCreate();
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
				}
				// Updates come at most about once a minute (60000 ms) with no minimum distance. A
				// missing location permission throws SecurityException, caught below, which also
				// ends the loop for the remaining providers.
				lm.requestLocationUpdates(provider, 60000, 0, this);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 状态栏设为标题栏的颜色
	 */
	public static void SetSatus(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(
					activity.getResources().getColor(R.color.title_bg));
		}
	}

	public static String getDownloadDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/" + Util.dir;
	}

	public static BDLocation getBdLocation() {
		return bdLocation;
	}

	/**
	 * 保存版本文件第六项：是否显示H5页面,H5地址,H5页面最多刷新次数
	 */
	public static void updateType(Context ctx, String type) {
		String[] fields = type.split(",");
		SharedPreferences.Editor editor = ctx.getSharedPreferences(SP_NAME, MODE_PRIVATE).edit();
		try {
			// A non-numeric first or third field jumps to the catch and skips the puts after it,
			// yet the commit below still saves whatever was put before.
			editor.putInt("txmgou", Integer.parseInt(fields[0].trim()));
			editor.putString("h5url", fields.length > 1 ? fields[1].trim() : "");
			editor.putInt("refreshindex", fields.length > 2 ? Integer.parseInt(fields[2].trim()) : 0);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	public static int getTxmGou(Context ctx) {
		return ctx.getSharedPreferences(SP_NAME, MODE_PRIVATE).getInt("txmgou", 0);
	}

	public static String getH5Url(Context ctx) {
		return ctx.getSharedPreferences(SP_NAME, MODE_PRIVATE).getString("h5url", "");
	}

	public static int getRefreshIndex(Context ctx) {
		return ctx.getSharedPreferences(SP_NAME, MODE_PRIVATE).getInt("refreshindex", 0);
	}

	@Override
	public void onLocationChanged(final Location location) {
		BDLocation bd = new BDLocation();
		bd.setLatitude(location.getLatitude());
		bd.setLongitude(location.getLongitude());
		bdLocation = bd;
		// Geocoding can block on the network, so it runs off the calling thread. mCity keeps its
		// old value when no locality is found or the lookup throws.
		new Thread() {
			public void run() {
				try {
					List<Address> list = new Geocoder(App.this).getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if (list != null && list.size() > 0 && list.get(0).getLocality() != null) {
						mCity = list.get(0).getLocality();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
