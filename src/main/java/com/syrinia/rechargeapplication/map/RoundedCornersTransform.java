package com.syrinia.rechargeapplication.map;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;

/**
 * Rounds the corners of a bitmap, using a radius derived from the bitmap's height.
 */
public class RoundedCornersTransform extends BitmapTransformation {
    private float radius = 0f;

    public RoundedCornersTransform() {
    }

    /**
     * Glide缓存图片的时候，需要缓存唯一标识,本方法的key需要一个能唯一表示该转换的模块id
     */
    private final String transformId = "com. bumptech.glide.transformations.FillSpace";
    private final byte[] ID_BYTES = transformId.getBytes(Key.CHARSET);

    /**
     * Returns null for a null input. Otherwise it draws into a bitmap of the same size, taken from
     * the pool when one is available.
     */
    private Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        //从Glide的Bitmap Pool里面查询可用的Bitmap
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);  // 创建画布

        final Paint paint = new Paint(); //创建画笔
        BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP); // 创建着色器
        paint.setShader(shader);
        paint.setAntiAlias(true);  // 设置抗锯齿

        // 水平居中，左右各留出宽高差的一半
        int half = (bitmap.getWidth() - bitmap.getHeight()) / 2;
        final RectF rect = new RectF(half, 0f, bitmap.getWidth() - half, bitmap.getHeight()); // 设置矩形大小
        canvas.drawRoundRect(rect, radius, radius, paint);// 绘制圆角矩形

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The disk cache key is the id bytes alone: the radius follows from the bitmap's height
        // and is known only once transform runs.
        messageDigest.update(ID_BYTES);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Integer division happens before the float assignment. A 150 px tall bitmap gives a
        // radius of 10, and a 20 px one gives 1.
        radius = toTransform.getHeight() / 15;
        return roundBitmap(pool, toTransform);
    }

    /**
     * equals and hashCode depend on the class alone, as the radius is not set until transform.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransform;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(-853012345);
    }
}
