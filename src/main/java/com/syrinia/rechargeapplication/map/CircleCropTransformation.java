/*
 * Crops Glide-loaded bitmaps to a centered circle for use in Glide request chains. Glide calls
 * transform, which ignores the requested output size and hands off to cropCircle. The disk cache
 * key, equals and hashCode all derive from the shared static size field, and the cache key also
 * includes the fixed key bytes.
 */
package com.syrinia.rechargeapplication.map;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class CircleCropTransformation extends BitmapTransformation {
    private static float size = 0f;
    private final String key = "com. bumptech.glide.transformations.FillSpace";
    private final byte[] keyBytes = key.getBytes(Key.CHARSET);

    /**
     * Cuts the centered square out of the source and paints it through a clamped BitmapShader as
     * an anti-aliased circle. For a 300x200 source, side is 200, the square starts at x 50, y 0,
     * and the circle is centered at (100, 100) with radius 100. A null source returns null.
     */
    private static Bitmap cropCircle(BitmapPool pool, Bitmap source) {
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        int width = source.getWidth();
        int height = source.getHeight();
        int x = (width - side) / 2;
        int y = (height - side) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, side, side);
        // Reuses a pooled ARGB_8888 bitmap of the square's size when the pool has one, and
        // otherwise allocates a new one.
        Bitmap result = pool.get(side, side, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        BitmapShader shader =
                new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = side / 2.0f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(keyBytes);
        // Appends size as a 4-byte big-endian int with the fraction dropped, so only its integer
        // part affects the cache key.
        messageDigest.update(ByteBuffer.allocate(4).putInt((int) size).array());
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return cropCircle(pool, toTransform);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CircleCropTransformation
                && size == ((CircleCropTransformation) o).size;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(-853012345, Util.hashCode(size));
    }
}
