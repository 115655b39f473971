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
            // 200 means the server ignored the Range header and sends the whole file, so it is
            // written from the file's start and the download ends once it is in.
            if (code == 200) {
                randomOut.seek(0);
            }
            // Any other status ends the download like 404, without adding progress.
            if (code != 206 && code != 200) {
                this.manager.running = false;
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
            if (code == 200) {
                this.manager.running = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            //如果在传输过程中出现问题，就需要把没下载完的线程接着下载，因此要重新开一个线程
            // Only a thread that got some bytes goes on; a failure before any byte (no network, no
            // URL) ends the download instead of failing again at once on new threads.
            if (i > 0) {
                new RangeDownloadThread(manager, url, file, start + i, end).start();
            } else {
                this.manager.running = false;
            }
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
