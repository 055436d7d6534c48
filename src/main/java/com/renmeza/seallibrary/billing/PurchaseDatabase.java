/*
 * Keeps a local record of purchased product ids. updatePurchase adds or removes a row for each
 * purchase state, and the helper opens the database file on first use.
 */
package com.renmeza.seallibrary.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The items bought through in-app billing: one row a product, whose _id is the product id.
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_PURCHASED = "purchased";

	private final SQLiteOpenHelper mHelper;

	public PurchaseDatabase(Context context) {
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The product id is the primary key, so there is one row per product however many
				// purchase events arrive.
				db.execSQL("CREATE TABLE " + TABLE_PURCHASED + " (_id TEXT PRIMARY KEY, purchase_time INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Only one version so far
			}
		};
	}

	/**
	 * @return A cursor over the bought products (column _id).
	 */
	public Cursor queryAllPurchasedItems() {
		// The caller owns the cursor and must close it.
		return mHelper.getReadableDatabase().query(TABLE_PURCHASED, new String[] { "_id" }, null, null, null, null, null);
	}

	/**
	 * Records a verified purchase of the product, or removes it when it was cancelled or refunded.
	 */
	public void updatePurchase(String productId, BillingConsts.PurchaseState purchaseState, long purchaseTime) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
			ContentValues values = new ContentValues();
			values.put("_id", productId);
			values.put("purchase_time", purchaseTime);
			// replace overwrites an existing row, so buying a product again only updates
			// purchase_time: purchases at t1 and then t2 leave one row holding t2.
			db.replace(TABLE_PURCHASED, null, values);
		} else {
			// Any other state, including the CANCELED given for unknown codes, deletes the row;
			// deleting a product that isn't stored changes nothing.
			db.delete(TABLE_PURCHASED, "_id = ?", new String[] { productId });
		}
	}

	public void close() {
		mHelper.close();
	}
}
