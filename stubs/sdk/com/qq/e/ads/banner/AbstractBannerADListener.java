/*
 * Stand-in for the GDT ad SDK's AbstractBannerADListener (stubs/, see README).
 */
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
	public abstract void onADReceiv();

	public abstract void onNoAD(AdError error);
}
