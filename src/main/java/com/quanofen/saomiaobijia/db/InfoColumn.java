/*
 * Holds the nine column names of the scan history table as one projection array, with _id first.
 */
package com.quanofen.saomiaobijia.db;

/**
 * SaoMaHistory 表的列，顺序与 InfoHelper 按位置读取的一致
 */
public class InfoColumn {
	public static final String[] PROJECTION = { "_id", "SaoMaID",
			"SaoMaImageName", "SaoMaType", "SaoMaTypeContent", "SaoMaContent",
			"SaoMaTime", "SaoMaPrice", "SaoMaPlace" };
}
