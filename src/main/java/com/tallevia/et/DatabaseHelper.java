/*
 * Creates the local SQLite store for saved tickets: one tkt row per ticket keyed by ticket number,
 * plus itinerary rows that share that ticket number and carry a segment number in cnbr. Both
 * tables are made only when the database is first created, and every column except cnbr is TEXT.
 */
package com.tallevia.et;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	// 数据库名
	public static final String DB_NAME = "et";

	// 数据库版本
	private static final int version = 1;
	
	public DatabaseHelper(Context context){
		super(context, DB_NAME, null, version);
	}
	
	// 当数据库被创建时让DatabaseHelper在 onCreate中创建需要的数据库
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE tkt (" +
				 "name TEXT," +
				"id TEXT, " +
				 "tknb TEXT PRIMARY KEY, " +
				 "receipt TEXT," +
				"price TEXT, " +
				 "airline TEXT, " +
				 "tax TEXT," +
				"er TEXT, " +
				 "total TEXT, " +
				 "insure TEXT );"
				);
		// Rows here have no key of their own; the activities find them by the pair tknb and cnbr.
		db.execSQL(
				"CREATE TABLE itinerary (" +
				 "tknb TEXT, " +
				 "cnbr INTEGER, " +
				 "flight TEXT," +
				"orgcity TEXT, " +
				 "descity TEXT, " +
				 "datetime TEXT," +
				"class TEXT, " +
				 "csta TEXT);"
				);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	@Override
	public void onOpen(SQLiteDatabase db){
		super.onOpen(db);
	}

}
