/*
 * Maps AccessInfo objects to rows of the SaoMaHistory table and back. Each method opens the
 * database through DBHelper, runs one insert, update, query or delete, and closes it before
 * returning. Calls therefore do not depend on each other, and the db field only holds the handle
 * from the latest call. Lookups and single-row deletes match on the SaoMaID column, while update
 * matches on _id.
 */
package com.quanofen.saomiaobijia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class InfoHelper {
	private DBHelper dbHelper;
	private SQLiteDatabase db;

	public InfoHelper(Context context) {
		dbHelper =  new DBHelper(context);
	}

	public long create(AccessInfo accessInfo) {
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("SaoMaID", accessInfo.getSaoMaID());
		values.put("SaoMaImageName", accessInfo.getSaoMaImageName());
		values.put("SaoMaType", accessInfo.getSaoMaType());
		values.put("SaoMaTypeContent",
				accessInfo.getSaoMaTypeContent());
		values.put("SaoMaContent", accessInfo.getSaoMaContent());
		values.put("SaoMaTime", accessInfo.getSaoMaTime());
		values.put("SaoMaPrice", accessInfo.getSaoMaPrice());
		values.put("SaoMaPlace", accessInfo.getSaoMaPlace());
		// insert returns the new row id, or -1 when the insert fails.
		long i = db.insert(DBHelper.TABLE_NAME, null, values);
		db.close();
		return i;

	}

	public boolean update(AccessInfo accessInfo) {
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("SaoMaID", accessInfo.getSaoMaID());
		values.put("SaoMaImageName", accessInfo.getSaoMaImageName());
		values.put("SaoMaType", accessInfo.getSaoMaType());
		values.put("SaoMaTypeContent",
				accessInfo.getSaoMaTypeContent());
		values.put("SaoMaContent", accessInfo.getSaoMaContent());
		values.put("SaoMaTime", accessInfo.getSaoMaTime());
		values.put("SaoMaPrice", accessInfo.getSaoMaPrice());
		values.put("SaoMaPlace", accessInfo.getSaoMaPlace());
		// Matches on the _id column using the text from getID, joined directly into the SQL. The
		// method returns true when at least one row changed.
		String where = "_id" + "=" + accessInfo.getID();
		boolean b = db.update(DBHelper.TABLE_NAME, values, where, null) > 0;
		db.close();
		return b;
	}

	public ArrayList<AccessInfo> getAccessInfos() {
		db = dbHelper.getWritableDatabase();
		ArrayList<AccessInfo> infos = new ArrayList<AccessInfo>();
		String[] columns = InfoColumn.PROJECTION;

		Cursor cursor = db.query(DBHelper.TABLE_NAME, columns, null, null,
				null, null, null);
		// Cursor indexes 1 to 8 expect PROJECTION to list _id first and then the eight SaoMa
		// columns in table order, and index 0 is never copied. No sort order is given, so rows
		// come back in no set order.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AccessInfo accessInfo = new AccessInfo();
				accessInfo.setSaoMaID(cursor.getString(1));
				accessInfo.setSaoMaImageName(cursor.getString(2));
				accessInfo.setSaoMaType(cursor.getString(3));
 
				accessInfo.setSaoMaContent(cursor.getString(5));
				 accessInfo.setSaoMaTypeContent(cursor.getString(4));

				accessInfo.setSaoMaTime(cursor.getString(6));
				accessInfo.setSaoMaPrice(cursor.getString(7));
				accessInfo.setSaoMaPlace(cursor.getString(8));
				infos.add(accessInfo);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return infos;
	}

	public AccessInfo getAccessInfo(String ID) {
		db = dbHelper.getWritableDatabase();
		AccessInfo accessInfo = null;
		// The id is bound as an argument rather than joined into the SQL. If several rows share
		// this SaoMaID, each pass of the loop replaces accessInfo, so the last row read is the one
		// returned. With no match the result is null.
		String selection = "SaoMaID" +"=?";
		Cursor cursor = db.query(DBHelper.TABLE_NAME,
				InfoColumn.PROJECTION, selection, new String[] { ID }, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				accessInfo = new AccessInfo();
				accessInfo.setSaoMaID(cursor.getString(1));
				accessInfo.setSaoMaImageName(cursor.getString(2));
				accessInfo.setSaoMaType(cursor.getString(3));
				accessInfo.setSaoMaTypeContent(cursor.getString(4));
				accessInfo.setSaoMaContent(cursor.getString(5));
				accessInfo.setSaoMaTime(cursor.getString(6));
				accessInfo.setSaoMaPrice(cursor.getString(7));
				accessInfo.setSaoMaPlace(cursor.getString(8));
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return accessInfo;
	}

	public boolean delete() {
		db = dbHelper.getWritableDatabase();
		// A null where clause deletes every row, so the result is true only if the table had rows.
		int i = db.delete(DBHelper.TABLE_NAME, null, null);
		db.close();
		return i > 0;
	} 
	
	public boolean delete(String id) {
		db = dbHelper.getWritableDatabase();
		// Removes every row whose SaoMaID equals id, not the row with that _id key.
		String selection ="SaoMaID"+"=?";
		int i = db.delete(DBHelper.TABLE_NAME, selection, new String[] { id });
		db.close();
		return i > 0;
	} 
	
}
