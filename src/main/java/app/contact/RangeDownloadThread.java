package app.contact;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class RangeDownloadThread extends Thread {
    private FileDownloader manager;
    private URL url;
    private File file;
    private int start;
    private int end;

    public RangeDownloadThread(FileDownloader fd, URL url, File file, int start, int end) {
        manager = fd;
        this.start = start;
        this.file = file;
        this.end = end;
        this.url = url;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        RandomAccessFile randomOut = null;
        BufferedInputStream inStream = null;
        int i = 0;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            //Range是定义分段下载的请求头部，格式是“bytes=开始位置-结束位置”
            connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
            connection.connect();
            //存入文件的时候，从start位置开始存入
            randomOut = new RandomAccessFile(file, "rwd");
            randomOut.seek(start);
            int code = connection.getResponseCode(); //因为是请求部分数据，所以返回就是206
            // 404 clears the shared running flag, which makes the monitor dismiss the dialog and
            // stop.
            if (code == 404) {
                this.manager.running = false;
                return;
            }
            // 200 means the server ignored the Range header. The same range is requested again on
            // a new thread.
            if (code == 200) {
                RangeDownloadThread another = new RangeDownloadThread(manager, url, file, start, end);
                another.start();
                return;
            }
            // Any other status ends this thread without retrying or adding progress.
            if (code != 206) {
                return;
            }

            inStream = new BufferedInputStream(connection.getInputStream());
            byte[] buf = new byte[1024];
            int readSize;

            while ((readSize = inStream.read(buf, 0, 1024)) != (-1)) {
                randomOut.write(buf, 0, readSize);
                // i counts bytes already written, so a retry after an exception resumes at start +
                // i.
                i += readSize;
                //到这里就是调用FileDownloader的addDownloaded(int):
                manager.addDownloaded(readSize);
            }

        } catch (Exception e) {
            e.printStackTrace();
            //如果在传输过程中出现问题，就需要把没下载完的线程接着下载，因此要重新开一个线程
            RangeDownloadThread another = new RangeDownloadThread(manager, url, file, start + i, end);
            another.start();
        } finally {
            try {
                if (null != randomOut) {
                    randomOut.close();
                }
                if (null != inStream)
                    inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
