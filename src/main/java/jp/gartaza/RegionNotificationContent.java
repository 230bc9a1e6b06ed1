/*
 * Value holder for a region-triggered notification, with fields set only in the constructor: shop
 * and beacon ids, member, action and control ids, and coordinates. getActionType maps controlId 1
 * to news and 2 to coupon, and maps actionId 0 to a list view and any other value to a detail
 * view. getActionUrl, getStatusMessage and getDialogMessage all branch on that type, so each of
 * them throws for any other controlId. hashCode XORs every field, and RegionNotifier uses the
 * result as both notification id and PendingIntent request code.
 */
package jp.gartaza;

import android.net.Uri;

public class RegionNotificationContent {
    
    @SuppressWarnings("unused")
    private static final String TAG = RegionNotificationContent.class.getSimpleName();    
    /**
     * Shop and beacon ids may be null; hashCode counts null as 0, but coupon URLs unbox mShopId
     * and both coordinates, so coupon content needs them non-null.
     */
    private Integer mShopId = null;
    private Integer mBeaconId = null;
    private int mMemberId;
    /**
     * Zero selects a list view; any other value is the id of the coupon event or news item to show
     * in detail.
     */
    private int mActionId;
    private int mControlId;
    private Double mLatitude;
    private Double mLongitude;
    
    public RegionNotificationContent(Integer shopId, Integer beaconId, int memberId, int actionId, int controlId, Double latitude, Double longitude) {
        mShopId = shopId;
        mBeaconId = beaconId;
        mMemberId = memberId;
        mActionId = actionId;
        mControlId = controlId;
        mLatitude = latitude;
        mLongitude = longitude;
    }
    
    public enum ActionType {
        CouponDetail, CouponList, NewsDetail, NewsList
    }
    
    /**
     * Chooses the view from the two ids. For example, controlId 2 with actionId 0 gives
     * CouponList, and controlId 1 with actionId 7 gives NewsDetail.
     */
    public ActionType getActionType() {
        
        ActionType type;
        
        if (mControlId == 1) {
            // ニュース
            if (mActionId == 0) {
                type = ActionType.NewsList;
            }
            else {
                type = ActionType.NewsDetail;
            }
        }
        else if (mControlId == 2) {
            // クーポン
            if (mActionId == 0) {
                type = ActionType.CouponList;
            }
            else {
                type = ActionType.CouponDetail;
            }
        }
        else {
            // Any controlId other than 1 or 2 lands here, so every method below that calls
            // getActionType throws as well.
            throw new RuntimeException("can not determined type");
        }
        
        return type;
    }
    
    public String getActionUrl() {
        
        ActionType type = getActionType();
        
        // Every URL uses https on the same fixed host; only the path and the query parameters
        // differ by type.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("brand-app.example");
        
        if (type == RegionNotificationContent.ActionType.CouponDetail) {
            builder.path("/myPoint/couponDetail/viewCouponDetail");
            // Detail coupons reuse actionId as eventId; list coupons carry no id.
            builder.appendQueryParameter("shopId", Integer.toString(mShopId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
            builder.appendQueryParameter("eventId", Integer.toString(mActionId));
            builder.appendQueryParameter("latitude", Double.toString(mLatitude));
            builder.appendQueryParameter("longitude", Double.toString(mLongitude));
        }
        else if (type == RegionNotificationContent.ActionType.CouponList) {
            builder.path("/myPoint/couponList/viewCouponList");
            builder.appendQueryParameter("shopId", Integer.toString(mShopId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
            builder.appendQueryParameter("latitude", Double.toString(mLatitude));
            builder.appendQueryParameter("longitude", Double.toString(mLongitude));
        }
        else if (type == RegionNotificationContent.ActionType.NewsDetail) {
            builder.path("/myPoint/news/viewNewsDetail");
            // For news, actionId becomes newsId, and no shop id or coordinates are sent.
            builder.appendQueryParameter("newsId", Integer.toString(mActionId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
        }
        else if (type == RegionNotificationContent.ActionType.NewsList) {
            builder.path("/myPoint/news/viewNewsList");
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
        }
        else {
            throw new RuntimeException("logic error");
        }
        // Every type gets the t parameter; multiBrandAppId is appended after it only when the
        // constant is non-empty.
        builder.appendQueryParameter("t", "APP_TOKEN_PLACEHOLDER");
        // multiBrandAppIdが空でない場合のみ付与する
        if (!CommonUtilities.MULTI_BRAND_APP_ID.isEmpty()) {
            builder.appendQueryParameter("multiBrandAppId",
                                     CommonUtilities.MULTI_BRAND_APP_ID);
        }
        // Uri.decode undoes the percent-escaping the builder applied to parameter values, so the
        // returned string holds them unescaped.
        return Uri.decode(builder.build().toString()); 
    }
    
    /**
     * The null default is never returned: each of the four ActionType values falls in one of the
     * two branches, and unknown control ids throw earlier.
     */
    public String getStatusMessage() {
        ActionType type = getActionType();
        
        String text = null;
        
        if (type == ActionType.CouponDetail || type == ActionType.CouponList) {
            text = "クーポンがあります。";
        }
        else if (type == ActionType.NewsDetail || type == ActionType.NewsList) {
            text = "お知らせがあります。";
        }
        
        return text;
    }
    
    /**
     * Two-line variant of the status text that also asks whether to open the coupon or news item.
     */
    public String getDialogMessage() {
        ActionType type = getActionType();
        
        String text = null;
        
        if (type == ActionType.CouponDetail || type == ActionType.CouponList) {
            text = "クーポンがあります。\nクーポンを確認しますか？";
        }
        else if (type == ActionType.NewsDetail || type == ActionType.NewsList) {
            text = "お知らせがあります。\nお知らせを確認しますか？";
        }
        
        return text;
    }

    /**
     * XOR ignores which field a value came from, so memberId 3 with actionId 5 hashes the same as
     * memberId 5 with actionId 3. RegionNotifier would then reuse a single notification id for
     * both.
     */
    @Override
    public int hashCode() {
        return ((mShopId == null) ? 0 : mShopId.hashCode()) ^ ((mBeaconId == null) ? 0 : mBeaconId.hashCode()) ^ mMemberId ^ mActionId ^ mControlId
                ^ ((mLatitude == null) ? 0 : mLatitude.hashCode()) ^ ((mLongitude == null) ? 0 : mLongitude.hashCode());
    }
    
    public Integer getShopId() {
        return mShopId;
    }
    
    public Integer getBeaconId() {
        return mBeaconId;
    }
    
    public int getMemberId() {
        return mMemberId;
    }

    public int getActionId() {
        return mActionId;
    }

    public int getControlId() {
        return mControlId;
    }

    public Double getLatitude() {
        return mLatitude;
    }
    
    public Double getLongitude() {
        return mLongitude;
    }
}
