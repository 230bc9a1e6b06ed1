/*
 * Checks the two views MakeErrorView builds. With no cache it is a plain TextView holding the
 * connection_error string. With a cache it is a layout showing the cached member page image and
 * its saved date, taken from the same file name and preference key MyPageCache reads.
 */
package jp.gartaza;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MakeErrorViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutCacheShowsConnectionError() {
        View view = new MakeErrorView(app).makeView();
        assertEquals(app.getString(R.string.connection_error), ((TextView) view).getText().toString());
    }

    @Test
    public void withCacheShowsMemberPageImageAndDate() throws Exception {
        // A solid red 8x12 bitmap shows the image on screen is this file: its height is 12 and its
        // centre pixel (4, 6) is red.
        Bitmap page = Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "mypage_cache.png"))) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Saved under myPageCacheDate in brand_pref; capeDate must show the string exactly as
        // stored.
        app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit().putString("myPageCacheDate", "2026/12/01 10:15").commit();

        View view = new MakeErrorView(app).makeView();
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.backgroundImage)).getDrawable()).getBitmap();
        assertEquals(12, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(4, 6));
        assertEquals("2026/12/01 10:15", ((TextView) view.findViewById(R.id.capeDate)).getText().toString());
    }
}
