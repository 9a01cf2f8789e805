package com.bellebex.protectpronew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The earlier app's list of protected package names, in database "process", table "process".
 * com.jaldaro.appprotector.DBHelper reads it once through getPkgList and then deletes it.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "process";
	private static final String TABLE_NAME = "process";
	private static final String KEY_PKG = "pkg";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, " + KEY_PKG + " TEXT UNIQUE);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Package names in the order they were added.
	 */
	public synchronized ArrayList<String> getPkgList() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cur = getReadableDatabase().query(TABLE_NAME, new String[] { KEY_PKG }, null, null, null, null, "_id");
		while (cur.moveToNext()) {
			list.add(cur.getString(0));
		}
		cur.close();
		return list;
	}

	/**
	 * A package already in the list is ignored.
	 */
	public synchronized void add(String pkg) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_PKG, pkg);
		getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized void remove(String pkg) {
		getWritableDatabase().delete(TABLE_NAME, KEY_PKG + "=?", new String[] { pkg });
	}
}
