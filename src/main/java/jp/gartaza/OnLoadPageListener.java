/*
 * Two no-argument callbacks, onPostLoadStartPage and onPostLoadSmStartPage, for implementers.
 */
package jp.gartaza;

public interface OnLoadPageListener {
    public void onPostLoadStartPage();

    public void onPostLoadSmStartPage();
}
