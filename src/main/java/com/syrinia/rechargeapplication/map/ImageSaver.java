/*
 * Shrinks a picture file and saves it as a quality-100 JPEG in fileDir/syrinia/upload/, returning
 * the path. decodeSampled reads the image at reduced size, the shared lastMillis counter gives a
 * unique name, and writeJpeg creates the folder and writes the file.
 */
package com.syrinia.rechargeapplication.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class ImageSaver {

    private static long lastMillis;

    /**
     * Downsamples, then writes a JPEG named by the millisecond clock. A call in the same
     * millisecond as the last takes the next one, so each picture gets its own file.
     */
    public static synchronized String saveBitmap(File fileDir, String sourcePath) {

        Bitmap bitmap = decodeSampled(sourcePath);
        // If the clock reads 5000 twice, the second call gets 5001; synchronized keeps two threads
        // from taking the same value.
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        String jpgFileName = lastMillis + ".jpg";

        return writeJpeg(fileDir, jpgFileName, bitmap);
    }

    private static Bitmap decodeSampled(String src) {
        // 只解析图片边沿，获取宽高
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only width and height into options without allocating pixels; the
        // flag is then cleared so the second decode returns a real bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        options.inJustDecodeBounds = false;
        // Calculate inSampleSize
        float sw = 640.0F;
        float sh = 960.0F;

        int be = 1;// be=3表示1/3

        // The longer side sets the factor: a 3000x2000 image gives 3000/640 = 4.69, truncated to
        // 4; a 1500x3000 one gives 3000/960 = 3.
        if (options.outWidth >= options.outHeight && options.outWidth > sw) {
            be = (int) (options.outWidth / sw);
        } else if (options.outWidth < options.outHeight && options.outHeight > sh) {
            be = (int) (options.outHeight / sh);
        }

        options.inSampleSize = be > 0 ? be : 1;

        return BitmapFactory.decodeFile(src, options);
    }

    private static String writeJpeg(File fileDir, String name, Bitmap bitmap) {
        String filePath = fileDir.getPath() + File.separator + "syrinia"
                + File.separator + "upload" + File.separator;

        String fileFinalPath = filePath + name;
        File saveDir = new File(filePath);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        FileOutputStream fos;
        File file = new File(fileFinalPath);
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileFinalPath;
    }
}
