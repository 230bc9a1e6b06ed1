/*
 * One shop row. Latitude and longitude are boxed so a missing coordinate is null, and brandIds
 * keeps the column's raw text.
 */
package jp.gartaza.db.entity;

/**
 * shopテーブルの1行
 */
public class ShopEntity {

	private int shopId;
	private String brandIds;
	private Double latitude;
	private Double longitude;

	public ShopEntity(int shopId, String brandIds, Double latitude, Double longitude) {
		this.shopId = shopId;
		this.brandIds = brandIds;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getShopId() {
		return shopId;
	}

	public String getBrandIds() {
		return brandIds;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}
}
