/*
 * Opens a PictureSelector gallery for choosing up to maxSelectNum images and compresses each
 * choice with Luban. When cropTitle is set, it also crops each image with UCrop at a fixed aspect
 * ratio. The result replaces selectedMedia, which is passed back as the starting selection on the
 * next openPicker. It is also reported to the hosting activity through PickResultListener, with
 * the requestCode given to the constructor. getPhotoPath then turns one selected item into a local
 * file path and hands it to ImageSaver.saveBitmap.
 */
package com.syrinia.rechargeapplication.map;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.basic.PictureSelectionModel;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPicker {
    private Activity activity;
    private List<LocalMedia> selectedMedia;
    /**
     * Crop settings read by openPicker. If cropTitle is null, no crop step is added; cropRatio is
     * the second term of a 1 : cropRatio aspect ratio (width to height).
     */
    public float cropRatio;
    public String cropTitle;
    private int maxSelectNum;
    private int requestCode;

    public PhotoPicker(Activity activity, int maxSelectNum, int requestCode) {
        this.activity = activity;
        this.maxSelectNum = maxSelectNum;
        this.requestCode = requestCode;
        selectedMedia = new ArrayList<>();
    }

    public interface PickResultListener {
        void onMediaPicked(List<LocalMedia> mediaList, int requestCode);
    }

    /**
     * Resolves a URI to a file path. Content URIs are looked up in the MediaStore DATA column and
     * file URIs give their own path. Any other scheme, a null URI or an empty query result gives
     * null.
     */
    private String getPathFromUri(Uri uri) {
        if(uri == null)
            return null;
        String path = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                path = cursor.getString(columnIndex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        return path;
    }

    public String getPhotoPath(int position) {
        // Prefers the compressed copy. Compression errors report a null path, so those items fall
        // back to the original URI, or to the available path itself when it is a plain file path.
        String localPhoto = selectedMedia.get(position).getCompressPath();
        if(localPhoto == null) {
            Uri uri = Uri.parse(selectedMedia.get(position).getAvailablePath());
            // A string with no scheme is used as a plain file path as it is; otherwise it goes
            // through getPathFromUri, which may yield null.
            localPhoto = uri.getScheme() == null ? selectedMedia.get(position).getAvailablePath() : getPathFromUri(uri);
        }
        // The resolved path is passed, with the app's external files directory, to
        // ImageSaver.saveBitmap, and its result is returned. position must be a valid index into
        // selectedMedia.
        return ImageSaver.saveBitmap(activity.getExternalFilesDir(null), localPhoto);
    }

    /**
     * Returns the held list itself, so changes a caller makes carry into the next openPicker as
     * its preselection.
     */
    public List<LocalMedia> getSelectedMedia() {
        return selectedMedia;
    }

    public void setSelectedMedia(List<LocalMedia> selectedMedia) {
        this.selectedMedia = selectedMedia;
    }

    public void openPicker() {
        // The previous selection is preselected. When maxSelectNum is 1, single mode with direct
        // return ends picking on the first choice.
        PictureSelectionModel selectionModel = PictureSelector.create(activity)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideImageEngine.getInstance())
                .isPageStrategy(false)
                .setSelectedData(selectedMedia)
                .setSelectionMode(maxSelectNum==1?SelectModeConfig.SINGLE: SelectModeConfig.MULTIPLE)
                .isDirectReturnSingle(true)
                .setMaxSelectNum(maxSelectNum)
                .isDisplayCamera(true)
                .isMaxSelectEnabledMask(true)
                .setCompressEngine(new CompressFileEngine() {
                    // Compresses each URI with Luban and reports one result per source through
                    // callback. ignoreBy(100) sets Luban's size threshold below which files are
                    // left uncompressed.
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> list, OnKeyValueResultCallbackListener callback) {
                        // 压缩
                        Luban.with(context)
                                .load(list)
                                .ignoreBy(100)
                                .setCompressListener(new OnNewCompressListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess(String source, File compressFile) {
                                        if (callback != null) {
                                            callback.onCallback(source, compressFile.getAbsolutePath());
                                        }
                                    }

                                    @Override
                                    public void onError(String source, Throwable e) {
                                        if (callback != null) {
                                            // A failure still calls back for that source, with
                                            // null as the path.
                                            callback.onCallback(source, null);
                                        }
                                    }
                                }).launch();
                    }
                });
        // Without a cropTitle no crop engine is set, so no crop step runs.
        if(cropTitle!=null) {
            selectionModel.setCropEngine(new CropFileEngine() {
                @Override
                public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
                    UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSource);
                    UCrop.Options options = new UCrop.Options();
                    // The single preset, titled cropTitle, has ratio 1 : cropRatio, e.g. cropRatio
                    // 1 gives a square crop; index 0 makes it the one selected first.
                    AspectRatio aspectRatio = new AspectRatio(cropTitle, 1, cropRatio);
                    options.setAspectRatioOptions(0, aspectRatio);
                    uCrop.withOptions(options);
                    // The crop screen is started from the selector's fragment, using the
                    // requestCode the selector supplies rather than the one held by this class.
                    uCrop.start(fragment.getActivity(), fragment, requestCode);
                }
            });
        }
        selectionModel.forResult(new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(ArrayList<LocalMedia> result) {
                    // The activity must implement PickResultListener, or the cast throws
                    // ClassCastException. The constructor's requestCode tells the activity which
                    // picker returned.
                    selectedMedia = result;
                    ((PickResultListener) activity).onMediaPicked(result, requestCode);
                }
                // Cancelling keeps the previous selection and sends no callback.
                @Override
                public void onCancel() {
                }
            });
    }
}
