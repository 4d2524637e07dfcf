/*
 * Stand-in for the GDT ad SDK's ADSize (stubs/, see README).
 */
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
