/*
 * Opens the SQLite database file and creates the scan history table that InfoHelper reads and
 * writes.
 */
package com.quanofen.saomiaobijia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "saoma_lgy.db";
	public static final String TABLE_NAME = "SaoMaHistory";
	public static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. The column names match AccessInfo's
		// defaults and InfoHelper's keys. An integer primary key _id is an alias for SQLite's
		// rowid, so an insert that leaves it out gets a new id assigned.
		String execSql = "CREATE TABLE IF NOT EXISTS SaoMaHistory ("
				+ "_id integer primary key ," + "SaoMaID text,"
				+ "SaoMaImageName text," + "SaoMaType text,"
				+ "SaoMaTypeContent text," + "SaoMaContent text,"
				+ "SaoMaTime text," + "SaoMaPrice text," + "SaoMaPlace text"
				+ ")";
		db.execSQL(execSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
