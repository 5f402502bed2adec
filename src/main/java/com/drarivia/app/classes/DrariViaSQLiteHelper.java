/*
 * Opens the single drarivia.db database that holds the watch-list table. The table is keyed by a
 * text _id, stores the item as text and has a dt timestamp column. One shared instance is built
 * from the application context. New installs get the version-2 schema directly in onCreate, while
 * upgrades from version 1 rebuild the table to add dt and keep existing rows.
 */
package com.drarivia.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.phrase.Phrase;

/**
 * Single helper for the watch-list table in drarivia.db.
 */
public class DrariViaSQLiteHelper extends SQLiteOpenHelper {

	// Database fields
	public static final String TABLE_WATCHLIST = "wish_items";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ITEM = "item";
	public static final String COLUMN_DATE = "dt";

	private static final String DATABASE_NAME = "drarivia.db";
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_WATCHLIST
			+ "("
			+ COLUMN_ID + " text primary key, " + COLUMN_ITEM + " text not null);";

	private static final int DATABASE_VERSION_INITIAL = 1;
	private static final int DATABASE_VERSION_DT_COLUMN = 2;
	/**
	 * Existing databases at a lower version pass through onUpgrade before use.
	 */
	private static final int DATABASE_VERSION = DATABASE_VERSION_DT_COLUMN;

	private static DrariViaSQLiteHelper sInstance;

	public static synchronized DrariViaSQLiteHelper getInstance(Context context) {
		if (sInstance == null) {
			// The application context keeps the singleton from holding on to an activity.
			sInstance = new DrariViaSQLiteHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private DrariViaSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		String createQuery = Phrase.from("create table {table_name} ({col_id} text primary key, {col_item} text not null, {col_date} datetime default current_timestamp)")
				.put("table_name", TABLE_WATCHLIST)
				.put("col_id", COLUMN_ID)
				.put("col_item", COLUMN_ITEM)
				.put("col_date", COLUMN_DATE)
				.format().toString();
		database.execSQL(createQuery);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is rebuilt rather than altered because SQLite's ADD COLUMN rejects a
		// non-constant default such as current_timestamp.
		if (oldVersion < DATABASE_VERSION_DT_COLUMN) {
			String renameTableQuery = Phrase.from("ALTER TABLE {table_name} RENAME TO TempOldTable")
					.put("table_name", TABLE_WATCHLIST)
					.format().toString();

			String createQuery = Phrase.from("create table {table_name} ({col_id} text primary key, {col_item} text not null, {col_date} datetime default current_timestamp)")
					.put("table_name", TABLE_WATCHLIST)
					.put("col_id", COLUMN_ID)
					.put("col_item", COLUMN_ITEM)
					.put("col_date", COLUMN_DATE)
					.format().toString();

			// Only _id and item are copied, so migrated rows get dt from the column default, set
			// at the moment of the upgrade.
			String insertIntoQuery = Phrase.from("INSERT INTO {table_name} ({col_id}, {col_item}) SELECT {col_id}, {col_item} FROM TempOldTable;")
					.put("table_name", TABLE_WATCHLIST)
					.put("col_id", COLUMN_ID)
					.put("col_item", COLUMN_ITEM)
					.format().toString();

			// The order is required: the rename frees the table name, the create reuses it, the
			// copy reads from the renamed table, and only then is the old table dropped.
			db.execSQL(renameTableQuery);
			db.execSQL(createQuery);
			db.execSQL(insertIntoQuery);
			db.execSQL("DROP TABLE TempOldTable");
		}
	}
}
