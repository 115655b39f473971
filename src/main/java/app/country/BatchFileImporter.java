/*
 * Fetches a comma-separated text file by name, turns each line into a phone/money/remark row and
 * appends the rows to the batch list. upload() builds the file name from the form and starts a
 * FileDownloader with this object as its listener, so onFileReady runs once the file is local.
 * Reading and parsing happen on the calling thread. Validation, list updates and form updates are
 * posted to the UI thread together.
 */
package app.country;

import android.app.Activity;
import android.app.ProgressDialog;

import app.contact.FileDownloader;
import app.contact.FileReadyListener;
import app.helpers.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class BatchFileImporter implements FileReadyListener {
    private BatchFragment page;
    private Activity activity;
    /**
     * List shared with the page and its adapter; this class only appends to it, and only inside
     * the UI-thread runnable.
     */
    private ArrayList<HashMap<String, String>> rows;
    private ProgressDialog progressDialog;

    public BatchFileImporter(BatchFragment page, ArrayList<HashMap<String, String>> rows, ProgressDialog progressDialog) {
        this.page = page;
        this.activity = page.activity;
        this.rows = rows;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onFileReady(File f) {
        // A missing file also reports length 0 in java.io.File, so both cases end with the same
        // dialog and nothing is parsed.
        if (f.length() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showMessageDialog(activity, "文件不存在", "请检查文件名，上传的文件10分钟后会自动删除");
                }
            });
            return;
        }
        BufferedReader reader = null;
        InputStreamReader in = null;
        FileInputStream fis = null;
        // Lines are gathered here first, so if reading fails midway no partial batch reaches the
        // shared list.
        final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        try {
            fis = new FileInputStream(f);
            in = new InputStreamReader(fis, "GBK");
            reader = new BufferedReader(in);
            String line;
            while ((line = reader.readLine()) != null) {
                HashMap<String, String> item = new HashMap<String, String>();
                // For example "123,50,gift" gives phone 123, money 50 and remark gift. "123"
                // alone, or "123," (split drops trailing empty strings), has length 1 and becomes
                // an error row with empty money. Fields after the third are ignored.
                String row[] = line.split(",");
                if (row.length == 1) {
                    item.put("phone", row[0]);
                    item.put("money", "");
                    item.put("errors", "请用逗号分隔");
                } else {
                    item.put("phone", row[0]);
                    item.put("money", row[1]);
                    if (row.length >= 3) {
                        // Remarks are cut to their first 20 characters.
                        if (row[2].length() > 20) row[2] = row[2].substring(0, 20);
                        item.put("remark", row[2]);
                    }
                }
                items.add(item);
            }
            // Reached only when the whole file was read; after a read failure the file is left in
            // place.
            f.delete();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked and added on the UI thread: the check may use the form's views, and
                    // rows backs the ListView.
                    for (HashMap<String, String> item : items) {
                        // Rows already marked for a missing separator skip validation. A non-empty
                        // validation result is stored as the row's error. Invalid rows are still
                        // added so they show up in the list.
                        if (item.get("errors") == null) {
                            String error = BatchListAdapter.validatePhoneAndMoney(activity, item, page.form);
                            if (error.length() > 0)
                                item.put("errors", error);
                        }
                        rows.add(item);
                    }
                    page.form.fileNameInput.setText("");
                    page.form.updateAmountText();
                    page.adapter.refresh();
                }
            });
        } catch (Exception e) {
            // Failures are only printed; the user gets no dialog and the list is unchanged.
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
                if (in != null) in.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void upload() {
        String fileName = page.form.fileNameInput.getText().toString();
        // "list" becomes "list.txt", while "a.csv" is kept as is.
        if (fileName.indexOf(".") == -1) fileName += ".txt";
        // The same name is used for the remote file and the local copy, which is saved in the
        // app's external files directory.
        new FileDownloader(activity, progressDialog, this, "http://files.example/upload/files/", fileName, fileName, activity.getExternalFilesDir(null)).startDownload(activity, 1);
    }
}
