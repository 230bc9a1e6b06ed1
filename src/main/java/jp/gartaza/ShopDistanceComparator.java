/*
 * Orders shops by distance from one fixed location, nearest first, and puts shops with an unknown
 * distance after all others.
 */
package jp.gartaza;

import android.location.Location;

import java.util.Comparator;

public class ShopDistanceComparator implements Comparator<Shop> {

	private Location mLocation;

	public ShopDistanceComparator(final Location location) {
		mLocation = location;
	}

    public ShopDistanceComparator(double latitude, double longitude) {
        Location location = new Location("passive");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        mLocation = location;
    }

	@Override
	public int compare(Shop s1, Shop s2) {
        // On boxed Floats, == is true only for the same object, so it catches the case where both
        // distances are null. Equal non-null distances fall through to Float.compare, which also
        // returns 0.
        return s1.distanceFrom(mLocation) == s2.distanceFrom(mLocation) ? 0
                : s1.distanceFrom(mLocation) == null ? 1
                : s2.distanceFrom(mLocation) == null ? -1
                : Float.compare(s1.distanceFrom(mLocation), s2.distanceFrom(mLocation));
	}
}
