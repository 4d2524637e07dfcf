/*
 * Two null-tolerant regex checks: digits only, and an http or https prefix matched
 * case-insensitively.
 */
package com.quanofen.saomabijia.util;

/**
 * 字符判断
 */
public class CharPanduan {

	/**
	 * 是否全是数字（条形码）
	 */
	public static boolean isNum(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * 是否是http或https链接
	 */
	public static boolean isHttp(String str) {
		return str != null && str.matches("(?i)https?://.+");
	}
}
