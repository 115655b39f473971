/*
 * Loads images through Glide for the picture-selector ImageEngine interface, using one shared
 * instance returned by getInstance. Every method first passes the context to
 * ActivityCompatHelper.assertValidRequest and returns without touching Glide when that check
 * fails. Otherwise it builds a Glide request for that context and target view. The load methods
 * differ only in decode size, transforms and placeholder. pauseRequests and resumeRequests forward
 * to Glide's request manager for the same context.
 */
package com.syrinia.rechargeapplication.map;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;
import com.syrinia.rechargeapplication.R;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * ================================================
 * 使用{Glide}实现的图片加载策略
 * ================================================
 */
public class GlideImageEngine implements ImageEngine {

    /**
     * Private, so the holder's INSTANCE is the only object and callers must go through
     * getInstance.
     */
    private GlideImageEngine(){
    }

    /**
     * The JVM initializes this nested class once, on the first getInstance call, so the instance
     * is created lazily without explicit locking.
     */
    private static final class SingletonHolder {
        static final GlideImageEngine INSTANCE = new GlideImageEngine();
    }

    public static GlideImageEngine getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Decodes as a bitmap at 180x180 scaled by 0.5, about 90x90 pixels, then center-crops to
        // fill the view before rounding the corners with an 8-pixel radius. Transforms run in the
        // order given, so the corners are rounded on the already cropped square.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .sizeMultiplier(0.5f)
                .transform(new CenterCrop(), new RoundedCorners(8))
                .placeholder(R.drawable.loading_holder)
                .into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Grid cells get a 200x200 center-cropped decode with the same placeholder as album
        // covers.
        Glide.with(context)
                .load(url)
                .override(200,200)
                .centerCrop()
                .placeholder(R.drawable.loading_holder)
                .into(imageView);
    }

    @Override
    public void loadImage(Context context,ImageView imageView , String url, int width, int height) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Unlike the other loads, the decode size comes from the caller's width and height.
        Glide.with(context)
                .load(url)
                .override(width,height)
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context).resumeRequests();
    }
}
