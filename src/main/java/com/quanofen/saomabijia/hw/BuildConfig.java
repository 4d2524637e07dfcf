package com.quanofen.saomabijia.hw;

/**
 * 生成的常量配置文件。
 */
public final class BuildConfig {
	/** 是否为调试包。true:调试版本，false:发行版本 */
	public final static boolean DEBUG = true;
}
