/*
 * Checks, against an in-memory SQLite shop table, that ShopListFactory.get returns only shops that
 * have coordinates, sorted by distance from the given location, and that it hands back the same
 * cached list until needsRecreate is called.
 */
package jp.gartaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import jp.gartaza.db.dao.ShopDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopListFactoryTest {

    @Test
    public void listsLocatedShopsNearestFirstAndKeepsThemUntilRecreate() {
        // create(null) opens an in-memory database, so each run starts from an empty table built
        // with ShopDao's own schema.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(ShopDao.CREATE_TABLE);
        insert(db, 1, 34.70, 135.50);   // Osaka
        insert(db, 2, 35.69, 139.70);   // Tokyo
        // Shop 3 has no coordinates, and the expected lists below never contain it, so get must
        // drop rows with a null position.
        insert(db, 3, null, null);
        insert(db, 4, 43.06, 141.35);   // Sapporo
        Location yokohama = new Location("test");
        yokohama.setLatitude(35.44);
        yokohama.setLongitude(139.64);

        List<Shop> shops = ShopListFactory.get(42, yokohama, db);
        // From Yokohama, Tokyo is about 30 km away, Osaka about 390 km and Sapporo about 860 km,
        // which gives the order 2, 1, 4.
        assertEquals(List.of(2, 1, 4), ids(shops));
        // Every row stores brand_ids as the text "5", so this checks that the column reaches Shop
        // unchanged.
        assertEquals("5", shops.get(0).getBrandIds());

        insert(db, 5, 35.45, 139.63);
        // Shop 5 is only about 1.4 km from Yokohama, yet get returns the identical list object, so
        // the result is cached and the new row is not read.
        assertSame(shops, ShopListFactory.get(42, yokohama, db));
        ShopListFactory.needsRecreate();
        // After needsRecreate the next get queries again, and shop 5 now leads as the nearest.
        assertEquals(List.of(5, 2, 1, 4), ids(ShopListFactory.get(42, yokohama, db)));
    }

    /**
     * Double parameters let a test pass null, which ContentValues stores as SQL NULL in the
     * coordinate columns.
     */
    private static void insert(SQLiteDatabase db, int id, Double latitude, Double longitude) {
        ContentValues values = new ContentValues();
        values.put("shop_id", id);
        values.put("brand_ids", "5");
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        db.insertOrThrow("shop", null, values);
    }

    private static List<Integer> ids(List<Shop> shops) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Shop shop : shops) {
            ids.add(shop.getShopId());
        }
        return ids;
    }
}
