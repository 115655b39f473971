/*
 * Downloads one URL into a local file with several threads, each fetching a byte range, and shows
 * progress in a dialog. The constructor learns the total size from a first request and resets the
 * static downloaded counter. startDownload prepares the file, starts a monitor thread, then splits
 * the range among RangeDownloadThread workers. Workers add to the counter through addDownloaded
 * and clear running on failure. The monitor polls both every 100 ms and calls the listener once
 * the counter reaches totalSize or running turns false.
 */
package app.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import app.helpers.AppUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private FileReadyListener listener;
    private int totalSize;
    /**
     * Range threads set this to false when a download fails or a whole-file reply completes, and
     * the monitor then stops.
     */
    volatile boolean running = true;
    private URL url;
    private File targetFile;
    /**
     * Static, so every instance shares it; the constructor resets it to 0.
     */
    private static volatile int downloaded;
    //同时下载的线程数
    private int threadCount;
    private ProgressDialog progressDialog;
    private Activity activity;
    private String baseUrl;

    public static File buildTargetFile(File basePath, String targetPath) {
        String storePath = basePath.getPath() + File.separator + "syrinia";
        File directory = new File(storePath);
        if (!directory.exists())
            directory.mkdirs();
        // Only the syrinia directory is created; targetPath is appended as given.
        return new File(storePath + File.separator + targetPath);
    }

    public FileDownloader(Activity activity, ProgressDialog progressDialog, FileReadyListener callback, final String baseUrl, final String serverPath, String targetPath, File basePath) {
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.listener = callback;
        this.baseUrl = baseUrl;
        url = resolveUrl(serverPath);
        targetFile = buildTargetFile(basePath, targetPath);

        downloaded = 0;
    }

    private URL resolveUrl(String serverPath) {
        try {
            //建立一个URL连接
            URL url = new URL(baseUrl + serverPath);

            HttpURLConnection connection;
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            //获取文件的总长度
            totalSize = connection.getContentLength();
            connection.disconnect();
            progressDialog.setMax(totalSize);
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the URL is null and totalSize stays 0.
            return null;
        }
    }

    public synchronized void addDownloaded(int size) {

        // All range threads share one instance, so this lock keeps their concurrent additions from
        // being lost.
        downloaded += size;

    }

    public void startDownload(Context context, int divider) {
        //开始下载时，要看目标文件是否已存在，存在就删除他，不存在就创建
        threadCount = divider;
        try {
            if (targetFile.exists()) {
                targetFile.delete();
            } else {
                targetFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Runnable monitor = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (running) {
                        if (progressDialog != null)
                            progressDialog.setProgress(downloaded);
                    } else {
                        progressDialog.dismiss();
                        break;
                    }
                    if (downloaded == totalSize) {
                        if (progressDialog != null) {
                            progressDialog.setProgress(downloaded);
                            // The brief pause lets the full bar show before the dialog closes.
                            AppUtils.sleepQuietly(100);
                            progressDialog.dismiss();
                        }
                        break;
                    }
                    AppUtils.sleepQuietly(100);
                }

                listener.onFileReady(targetFile);
            }
        };

        new Thread(monitor).start();
        /**
         这个for循环就是保证每一段的大小，保证每一条线程
         能下载各自片段的大小的文件，前threadCount-1条都能
         分on分，最后一条线程包括了各自部分的大小，还有分
         离后最后一点的大小。
         */
        for (int i = 0; i < threadCount - 1; i++) {
            // For example, totalSize 1000 with 3 threads gives parts of 333: ranges 0 to 332 and
            // 333 to 665, while the last call below covers 666 to 1000 and takes the remainder.
            new RangeDownloadThread(this, url, targetFile, (totalSize / threadCount) * i, (totalSize / threadCount) * (i + 1) - 1).start();
        }
        new RangeDownloadThread(this, url, targetFile, (totalSize / threadCount) * (threadCount - 1), totalSize).start();
    }

    static int getDownloaded() {

        return downloaded;

    }

}
