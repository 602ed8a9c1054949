/*
 * Keeps a local SQLite table of order rows keyed by order id. The constructor opens the database
 * for writing at once, and DatabaseHelper creates the table on first use. updatePurchase writes a
 * row and then counts the product's purchased rows. close releases the helper's database.
 */
package kr.syrivan.zaparay;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The orders the Market has reported, one row per order id.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASE_HISTORY_TABLE = "history";

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Records the order, replacing an earlier row of the same order id, and returns the number of
	 * the product's orders in state PURCHASED.
	 */
	public synchronized int updatePurchase(String orderId, String productId,
			Consts.PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("order_id", orderId);
		values.put("product_id", productId);
		values.put("state", state.ordinal());
		values.put("purchase_time", purchaseTime);
		values.put("developer_payload", developerPayload);
		// replace deletes any row with the same order_id primary key before inserting, so a
		// repeated order updates its row instead of adding a second one.
		mDb.replace(PURCHASE_HISTORY_TABLE, null, values);

		// Counts across all orders of this product, not only this one. For example, orders a and b
		// both PURCHASED give 2, and refunding a drops the count to 1.
		return (int) DatabaseUtils.queryNumEntries(mDb, PURCHASE_HISTORY_TABLE,
				"product_id=? AND state=?",
				new String[] { productId, String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE + " ("
					+ "order_id TEXT PRIMARY KEY, product_id TEXT, state INTEGER, "
					+ "purchase_time INTEGER, developer_payload TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
