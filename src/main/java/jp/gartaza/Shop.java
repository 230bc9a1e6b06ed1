/*
 * Holds a shop's ID, brand IDs and position, and measures its distance from a given location. A
 * shop built without both coordinates reports no distance, which ShopDistanceComparator sorts
 * after all others.
 */
package jp.gartaza;

import android.location.Location;

public class Shop {

	private int mShopId;
	private Location mLocation;
	private Double mLatitude;
	private Double mLongitude;
	private Float mDistance;
	private String mBrandIds;

	public Shop(int shopId, Location location) {
		mShopId = shopId;
		mLocation = location;
        // Both coordinates always come from the Location here, so distanceFrom never returns null
        // for this constructor.
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
	}

    public Shop(int shopId, String brandIds, Double latitude, Double longitude) {
        mShopId = shopId;
        mBrandIds = brandIds;
        // A missing coordinate leaves the Location's default value, and the matching null field
        // marks it as unknown.
        Location location = new Location("passive");
        if (latitude != null) {
            location.setLatitude(latitude);
        }
        if (longitude != null) {
            location.setLongitude(longitude);
        }
        mLocation = location;
        mLatitude = latitude;
        mLongitude = longitude;
    }

	public Float distanceFrom(final Location currentLocation) {
        // Returns metres, via Location.distanceTo, or null when either coordinate is unknown.
        return (mLatitude != null && mLongitude != null) ? currentLocation.distanceTo(mLocation) : null;
	}

	public int getShopId() {
		return mShopId;
	}

    public String getBrandIds() {
        return mBrandIds;
    }

	public Location getLocation() {
		return mLocation;
	}

	public Double getLatitude() {
        // Reads the value from mLocation and uses the field only as a known or unknown flag.
        return mLatitude == null ? null : mLocation.getLatitude();
    }

    public Double getLongitude() {
        return mLongitude == null ? null : mLocation.getLongitude();
    }

	public Float getDistance() {
		return mDistance;
	}

}
