/*
 * Builds the view shown when a connection fails. If MyPageCache holds both a cached image and its
 * date, the members layout shows that image with the date. Otherwise the plain connection error
 * layout is inflated.
 */
package jp.gartaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MakeErrorView{
	private Context context;
	private LayoutInflater inflater;
	
	public MakeErrorView(Context context){
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}
	
	public View makeView(){
		
		View retView;
		// キャッシュからの背景画像取得
		MyPageCache myPageCache = new MyPageCache();
		Bitmap bitmap = myPageCache.loadCache(context);
		String dateStr = myPageCache.loadCacheDate(context);
		// 会員の場合は画像と日時を取得できる
		if(bitmap != null && dateStr != null){
			retView = setMembersError(bitmap, dateStr);
		}else{
			//非会員の場合は画像がないので普通にエラーメッセージだけ
			retView = setOtherError();
		}
		return retView;
	}
	
	private View setOtherError(){
		// Inflated with no parent, so the caller supplies the layout parameters when it adds the
		// view.
		return inflater.inflate(R.layout.connection_error_view, null);
	}
	
	private View setMembersError(Bitmap bitmap, String date){
		View retView = inflater.inflate(R.layout.members_image, null);
		// 背景画像の表示
		ImageView backImage = retView.findViewById(R.id.backgroundImage);
		TextView dateText = retView.findViewById(R.id.capeDate);
		backImage.setImageBitmap(bitmap);
		dateText.setText(date);
		return retView;
	}
}
