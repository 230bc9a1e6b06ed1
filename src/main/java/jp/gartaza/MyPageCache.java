/*
 * Loads the member page snapshot saved as mypage_cache.png in internal storage and its date string
 * from brand_pref. Either result is null when nothing was saved.
 */
package jp.gartaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 会員ページのキャッシュ画像と取得日時
 */
public class MyPageCache {

	public Bitmap loadCache(Context context) {
		File file = new File(context.getFilesDir(), "mypage_cache.png");
		// The existence check returns null for a missing file without trying to decode it.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public String loadCacheDate(Context context) {
		return context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).getString("myPageCacheDate", null);
	}
}
