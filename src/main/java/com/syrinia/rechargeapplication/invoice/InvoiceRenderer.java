/*
 * Shows a filled-in invoice by drawing text over a downloaded template image. When the template
 * and its config file are both on disk, the constructor draws at once. Otherwise it starts a
 * download on a new thread; onFileReady, called when the file arrives, writes the config and then
 * draws on the UI thread. Because the config marks a finished download, a template without one is
 * fetched again.
 */
package com.syrinia.rechargeapplication.invoice;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.contact.FileDownloader;
import app.contact.FileReadyListener;
import app.helpers.AppUtils;
import app.helpers.DecimalMath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Shows the invoice in the activity's image: the blank form of the invoice's version, downloaded
 * once from the file server and kept beside a config file holding its size, with the header
 * (preference "company") and the invoice's lines drawn on it.
 */
public class InvoiceRenderer implements FileReadyListener {
	private InvoiceActivity activity;
	private InvoiceInfo info;

	public InvoiceRenderer(final InvoiceActivity activity, final InvoiceInfo info) throws Exception {
		this.activity = activity;
		this.info = info;
		File imageFile = FileDownloader.buildTargetFile(InvoiceActivity.externalDir, info.getInvoiceFileName());
		// Both files must exist: the config is written only in onFileReady, so an image left
		// without one counts as not yet downloaded.
		if (imageFile.exists() && readConfig(InvoiceActivity.externalDir, info) != null) {
			draw();
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("下载发票模板中");
		progressDialog.show();
		final String serverPath = URLEncoder.encode(info.getInvoiceFileName(), "UTF-8");
		// The downloader asks the server for the size in its constructor, so it is made off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new FileDownloader(activity, progressDialog, InvoiceRenderer.this, "http://files.example/invoice/",
						serverPath, info.getInvoiceFileName(), InvoiceActivity.externalDir).startDownload(activity, 1);
			}
		}).start();
	}

	/**
	 * The config beside the form, "size=<bytes>&"; null when it cannot be read.
	 */
	public static HashMap<String, String> readConfig(File dir, InvoiceInfo info) {
		File configFile = FileDownloader.buildTargetFile(dir, info.getConfigFileName());
		try {
			BufferedReader reader = new BufferedReader(new FileReader(configFile));
			String line = reader.readLine();
			reader.close();
			// An empty file gives null, the same as an unreadable one, so callers treat both as
			// having no config.
			return line == null ? null : AppUtils.parseQueryToMap(line);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Called on the download's monitor thread. An empty file means the server has no such form.
	 */
	@Override
	public void onFileReady(File file) {
		// In this case nothing is drawn and no config is written, so the next opening tries the
		// download again.
		if (file.length() == 0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.showMessageDialog(activity, "", "没有发票模板");
				}
			});
			return;
		}
		try {
			// If this write fails, the form is still drawn now but is downloaded again next time.
			FileOutputStream out = new FileOutputStream(FileDownloader.buildTargetFile(InvoiceActivity.externalDir, info.getConfigFileName()));
			out.write(("size=" + file.length() + "&").getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Drawing sets the activity's image view, so it is posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				draw();
			}
		});
	}

	private void draw() {
		File imageFile = FileDownloader.buildTargetFile(InvoiceActivity.externalDir, info.getInvoiceFileName());
		// Decoded bitmaps are immutable by default, so a mutable ARGB_8888 copy is made for the
		// Canvas to draw on.
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath()).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		// Text scales with the template: at 1024 px wide the size is 32, the left margin 64 and
		// the first baseline 128.
		float size = bitmap.getWidth() / 32f;
		paint.setTextSize(size);
		float x = size * 2, y = size * 4;
		canvas.drawText("发票抬头: " + AppUtils.getPreference(activity, "company"), x, y, paint);
		// Each drawText moves y down before drawing: two text heights after a heading, one and a
		// half between lines.
		canvas.drawText("单号: " + info.id + "  " + info.operator, x, y += size * 2, paint);
		String money = "0", pay = "0";
		// A single request keeps no CNY amount (pay), so only what is stored is shown.
		for (HashMap<String, String> line : info.lines) {
			canvas.drawText(line.get("phone") + "  " + line.get("money") + line.get("currency") + "  "
					+ (line.get("pay") == null ? "" : line.get("pay") + "¥  ") + line.get("time"), x, y += size * 1.5f, paint);
			// Amounts stay strings and are summed through DecimalMath; a row without pay leaves
			// the pay total unchanged.
			money = DecimalMath.add(money, line.get("money"));
			pay = line.get("pay") == null ? pay : DecimalMath.add(pay, line.get("pay"));
		}
		// The total line appears only when there is more than one row, and it takes its currency
		// from the first row.
		if (info.lines.size() > 1) {
			canvas.drawText("合计: " + info.lines.size() + "笔  " + money + info.lines.get(0).get("currency") + "  " + pay + "¥",
					x, y += size * 2, paint);
		}
		activity.invoiceImage.setImageBitmap(bitmap);
	}
}
