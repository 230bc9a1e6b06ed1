/*
 * Reads every row of the shop table, whose schema CREATE_TABLE defines, into ShopEntity objects.
 * The caller supplies the database and owns it.
 */
package jp.gartaza.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.gartaza.db.entity.ShopEntity;

/**
 * shopテーブルのDAO
 */
public class ShopDao {

	/** shopテーブルの作成SQL */
	public static final String CREATE_TABLE = "CREATE TABLE shop (shop_id INTEGER PRIMARY KEY, brand_ids TEXT, latitude REAL, longitude REAL)";

	private SQLiteDatabase db;

	public ShopDao(SQLiteDatabase db) {
		this.db = db;
	}

	public List<ShopEntity> findAll() {
		List<ShopEntity> list = new ArrayList<ShopEntity>();
		// The column order here fixes the indexes 0 to 3 read in the loop.
		Cursor c = db.query("shop", new String[] { "shop_id", "brand_ids", "latitude", "longitude" }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				// SQL NULL coordinates become null Doubles rather than 0.0, so a missing position
				// stays distinct from a real zero.
				list.add(new ShopEntity(c.getInt(0), c.getString(1),
						c.isNull(2) ? null : c.getDouble(2), c.isNull(3) ? null : c.getDouble(3)));
			}
		} finally {
			// Runs even if building a row throws, so the cursor is always closed.
			c.close();
		}
		return list;
	}
}
