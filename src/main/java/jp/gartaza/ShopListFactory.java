/*
 * Caches, per member ID, the shops that have coordinates, loaded from the database and sorted
 * nearest-first from the location given when the list was built. get serves from the cache.
 * needsRecreate marks every cached list stale, and the next get clears the whole pool and rebuilds
 * only that member's list. The cache is static and shared by all callers.
 */
package jp.gartaza;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.gartaza.db.dao.ShopDao;
import jp.gartaza.db.entity.ShopEntity;

public class ShopListFactory {

	private static final String TAG = ShopListFactory.class.getSimpleName();

	/**
	 * 会員ID毎のショップリストのキャッシュ
	 */
	private static HashMap<Integer, List<Shop>> pool = null;

	/**
	 * Set by needsRecreate() and cleared by the next get, whichever member that get asks for.
	 */
	private static boolean needsRecreate = false;

	private ShopListFactory() {
        pool = new HashMap<Integer, List<Shop>>();
    }

	/**
	 * A cached list keeps the order from its own build, so a different current location has no
	 * effect until the list is rebuilt.
	 */
	public synchronized static List<Shop> get(int memberId, Location current, SQLiteDatabase db) {

        if (pool == null) {
            pool = new HashMap<>();
        }

        List<Shop> shopList = pool.get(memberId);
        if (shopList == null || needsRecreate) {
            if (needsRecreate) {
                pool.clear();
            }
            shopList = create(memberId, current, db);
            needsRecreate = false;
        }
        return shopList;
    }

    /**
     * Relies on pool already existing, which get ensures. Stores the sorted list under memberId,
     * replacing any earlier list.
     */
    public static List<Shop> create(int memberId, Location current, SQLiteDatabase db) {
        List<Shop> shopList = createShopList(db);
        Collections.sort(shopList, new ShopDistanceComparator(current));
        pool.put(memberId, shopList);
        return shopList;
    }

    public static void needsRecreate() {
		needsRecreate = true;
	}

    private static List<Shop> createShopList(SQLiteDatabase db) {
        Log.d(TAG, "createShopList()");

        List<Shop> shopList = new ArrayList<>();

        ShopDao shopDao = new ShopDao(db);

        List<ShopEntity> entityList = shopDao.findAll();
        for (ShopEntity entity : entityList) {
            // Shops missing either coordinate are dropped, so lists built here never contain a
            // shop whose distance is null.
            if (entity.getLatitude() != null && entity.getLongitude() != null) {
                Shop shop = new Shop(entity.getShopId(), entity.getBrandIds(), entity.getLatitude(), entity.getLongitude());
                shopList.add(shop);
            }
        }

        return shopList;
    }
}
