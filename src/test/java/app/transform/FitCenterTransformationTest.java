/*
 * Checks FitCenterTransformation by fitting a 400×200 bitmap into 100×100: it is scaled by the
 * smaller ratio, min(100/400, 100/200) = 0.25, giving 100×50 and keeping the 2:1 shape.
 */
package app.transform;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FitCenterTransformationTest {

    @Test
    public void scalesToFitInsideKeepingTheAspectRatio() {
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // BitmapPoolAdapter is Glide's pool that keeps nothing, so no bitmap is reused in the
        // transform.
        Bitmap fitted = new FitCenterTransformation().transform(new BitmapPoolAdapter(), photo, 100, 100);
        assertEquals(100, fitted.getWidth());
        assertEquals(50, fitted.getHeight());
    }
}
