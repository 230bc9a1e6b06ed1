/*
 * Single-method callback that hands its implementer a current Location.
 */
package jp.gartaza;

import android.location.Location;

public interface OnGeofencHandlerListener {
    public void onGeofencHandlerListener(Location currentPosition);
}
