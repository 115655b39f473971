/*
 * Shows an invoice image for a single request, order or batch, and lets the user save it to the
 * gallery, mail it, change the invoice title, or step between the operators of a batch. Once the
 * storage check passes or the permission screen returns, init reads the intent extras, wires the
 * buttons, deletes cached invoice files whose recorded size no longer matches, and then builds an
 * InvoiceRenderer with an InvoiceInfo. Saving and mailing both turn the image view's drawing cache
 * into a PNG through saveBitmapToFile, which leaves the written file in the imageFile field for
 * the caller to check. Changing the title or the operator restarts the activity with the same
 * extras rather than redrawing in place.
 */
package com.syrinia.rechargeapplication.invoice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrinia.rechargeapplication.PermissionsActivity;
import com.syrinia.rechargeapplication.R;

import app.contact.FileDownloader;
import app.helpers.AppUtils;
import app.helpers.PermissionChecker;
import helpers.EmailValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import mail.sender.MailSender;

public class InvoiceActivity extends AppCompatActivity {
	private ProgressDialog progressDialog;
	private File imageFile;
	private InvoiceInfo invoiceInfo;
	/**
	 * Static so that the static deleteStaleFiles can build paths from it; it is null until init
	 * sets it.
	 */
	static File externalDir;
	private TextView previousView,nextView;
	/**
	 * Filled only in batch mode; position is the current operator's index in it, and the arrows
	 * open the entry at position minus one or plus one.
	 */
	ArrayList<HashMap<String, String>> operatorList;
	int position;
	ImageView invoiceImage;
	String operator,requestId,orderId,batchId;
	private ImageView backButton, saveButton,mailButton;
	private TextView titleView;
	private static String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the storage permission the permission screen comes first; init then runs from
		// onActivityResult whatever the answer, as the files go to the app's own folder.
		if (new PermissionChecker(this).anyMissing(storagePermissions)) {
			PermissionsActivity.launchForResultContinue(this, true, 0, storagePermissions);
		} else {
			init();
		}
	}

	private void init() {
		// This must run before deleteStaleFiles and saveBitmapToFile, which both build their paths
		// from externalDir.
		externalDir=getExternalFilesDir(null);
		AppUtils.setTransparentStatusBar(this);
		Intent intent = getIntent();
		requestId = intent.getStringExtra("reqId");
		orderId = intent.getStringExtra("orderId");
		batchId = intent.getStringExtra("batchId");
		operator = intent.getStringExtra("operator");
		setContentView(R.layout.activity_invoice);
		backButton = findViewById(R.id.back);
		mailButton = findViewById(R.id.mail);
		saveButton = findViewById(R.id.save);
		titleView = findViewById(R.id.title);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 获取发票ImageView
		invoiceImage = findViewById(R.id.invoice);
		previousView=findViewById(R.id.previous);
		nextView=findViewById(R.id.next);
		// Batch mode applies when neither a request nor an order id was passed, so the invoice
		// covers every operator summary of batchId.
		if(requestId==null&&orderId==null){
			operatorList=queryOperatorSummaries(this, batchId);
			if(operator==null){
				// With no operator passed, the first summary row in query order becomes the
				// current one.
				operator=operatorList.get(0).get("operator");
			}
			// The arrows show only when there are at least two operators. For three operators at
			// index 1, both arrows show; at index 0, only next shows; at index 2, only previous
			// shows.
			if(operatorList.size()>1){
				position=findCurrentOperatorIndex();
				if(position!=0){
					previousView.setVisibility(View.VISIBLE);
				}
				if(position!=operatorList.size()-1){
					nextView.setVisibility(View.VISIBLE);
				}
			}
		}
		invoiceInfo = new InvoiceInfo(this);

		mailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmailDialog();

			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				invoiceImage.setDrawingCacheEnabled(true);
				// The id is requestId, else orderId, else batchId. For example, orderId A7 with no
				// requestId gives invoice_A7.png. The invoice_ prefix is what makes
				// saveBitmapToFile add the file to the gallery.
				String fileName = "invoice_" + (requestId==null?(orderId==null?batchId:orderId):requestId) + ".png";
				saveBitmapToFile(invoiceImage.getDrawingCache(), fileName);
				invoiceImage.setDrawingCacheEnabled(false);
				// A failed write deletes the file, so the success message appears only when the
				// PNG was actually written.
				if (imageFile.exists()) {
					AppUtils.showMessageDialog(InvoiceActivity.this, "发票保存成功", "已经插入刷新到系统图库,选择图片的时候就可以看到它");
				}
			}
		});

		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCompanyDialog();

			}
		});

		previousView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In batch mode requestId is null and orderId is not passed, so the new instance
				// opens in batch mode again, on the neighbouring operator.
				Intent intent=new Intent(InvoiceActivity.this,InvoiceActivity.class);
				intent.putExtra("reqId", requestId);
				intent.putExtra("batchId", batchId);
				intent.putExtra("operator", operatorList.get(position-1).get("operator"));
				startActivity(intent);
				finish();
			}
		});

		nextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(InvoiceActivity.this,InvoiceActivity.class);
				intent.putExtra("reqId", requestId);
				intent.putExtra("batchId", batchId);
				intent.putExtra("operator", operatorList.get(position+1).get("operator"));
				startActivity(intent);
				finish();
			}
		});

		// Files whose size no longer matches their config are removed before the renderer is built
		// from the same InvoiceInfo.
		deleteStaleFiles(invoiceInfo);
		try {

			// The renderer is created only for what its constructor does. Any exception is logged,
			// and the activity stays open.
			new InvoiceRenderer(this,
					invoiceInfo);
		} catch (Exception e) {
			Log.e("---", "InvoiceActivity", e);
		}
	}

	/**
	 * This does nothing unless both the image and its config file exist. The config's size entry
	 * must equal the image length in bytes as a decimal string. A 20480-byte image with size 20480
	 * is kept, but size 20000 deletes both files. An unreadable config, or one with no size entry,
	 * deletes only the config file.
	 */
	private static void deleteStaleFiles(InvoiceInfo invoiceInfo) {
		File imageFile = FileDownloader.buildTargetFile(externalDir,
				invoiceInfo.getInvoiceFileName());
		File configFile = FileDownloader.buildTargetFile(externalDir,
				invoiceInfo.getConfigFileName());
		if (configFile.exists() && imageFile.exists()) {
			HashMap<String, String> config = InvoiceRenderer.readConfig(externalDir, invoiceInfo);
			// 如果config文件损坏，直接删除
			if (config == null) {
				configFile.delete();
				return;
			}
			if(config.get("size")==null){
				configFile.delete();
				return;
			}
			if (!config.get("size").equals(imageFile.length() + "")) {
				imageFile.delete();
				configFile.delete();
			}
		}
	}

	/**
	 * The title is stored as company in rechargeSP and prefilled when it is not empty. Confirming
	 * saves it, even when empty, with commit, which writes synchronously before the activity
	 * restarts with the same four extras.
	 */
	private void showCompanyDialog() {
		final EditText editText = new EditText(this);
		editText.setFocusable(true);
		SharedPreferences sp = getSharedPreferences("rechargeSP", MODE_PRIVATE);
		String company = sp.getString("company", "");
		if (company.length() != 0) {
			editText.setText(company);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入发票抬头:").setView(editText)
				.setNegativeButton("取消", null);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newCompany = editText.getText().toString();
						SharedPreferences sp = getSharedPreferences(
								"rechargeSP", MODE_PRIVATE);
						sp.edit().putString("company", newCompany).commit();
						Intent intent=new Intent(InvoiceActivity.this,InvoiceActivity.class);
						intent.putExtra("reqId", requestId);
						intent.putExtra("orderId", orderId);
						intent.putExtra("batchId", batchId);
						intent.putExtra("operator", operator);
						startActivity(intent);
						finish();
					}
				});
		builder.show();

	}
	
	/**
	 * This returns one map per operator in the batch, holding operator, count and money (the sum)
	 * as strings. Only rows with status 5 and a nonzero invoiceVersion are counted. On any
	 * exception it returns the rows gathered so far, which may be none, and the finally block
	 * closes the cursor and the database in every case.
	 */
	public static ArrayList<HashMap<String,String>> queryOperatorSummaries(Activity activity,String batchId) {
		ArrayList<HashMap<String,String>> operatorList=new ArrayList<HashMap<String,String>>();
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = activity.openOrCreateDatabase("recharge.db",
					Context.MODE_PRIVATE, null);
			String sql = "select operator,count(*),sum(money) from request where batchId=?"
					+ " and invoiceVersion!=0 and status=5 group by operator";
			cursor = database.rawQuery(sql, new String[] { String.valueOf(batchId) });
			while (cursor.moveToNext()) {
				HashMap<String, String> summary=new HashMap<String,String>();
				summary.put("operator", cursor.getString(0));
				summary.put("count", cursor.getString(1));
				summary.put("money", cursor.getString(2));
				operatorList.add(summary);
			}
			return operatorList;
		} catch (Exception e) {
			e.printStackTrace();
			return operatorList;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}

	}
	
	/**
	 * This returns the index of the first summary whose operator equals the current one. When
	 * there is no match, the loop ends and the list size is returned.
	 */
	private int findCurrentOperatorIndex(){
		int i=0;
		for(HashMap<String, String> summaries : operatorList){
			if(summaries.get("operator").equals(operator)){
				return i;
			}
			++i;
		}
		return i;
	}

	/**
	 * The address is prefilled from the email key in rechargeSP. An address that fails validation
	 * only shows a message: nothing is saved or sent.
	 */
	private void showEmailDialog() {
		final EditText editText = new EditText(this);
		editText.setFocusable(true);
		SharedPreferences sp = getSharedPreferences("rechargeSP", MODE_PRIVATE);
		String email = sp.getString("email", "");
		if (email.length() != 0) {
			editText.setText(email);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入邮箱地址:").setView(editText)
				.setNegativeButton("取消", null);
		builder.setPositiveButton("发送",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String email = editText.getText().toString();
						if (!EmailValidator.isValidEmail(email)) {
							AppUtils.showMessageDialog(InvoiceActivity.this, "",
									"请输入正确的邮箱地址");
							return;
						}
						SharedPreferences sp = getSharedPreferences(
								"rechargeSP", MODE_PRIVATE);
						sp.edit().putString("email", email).commit();
						progressDialog = ProgressDialog.show(
								InvoiceActivity.this, "邮件正在发送中",
								"如果网络慢，大约需要2分钟，请耐心等待...", true, false);
						// The view is drawn and the file saved here on the UI thread; the send
						// thread only mails it.
						invoiceImage.setDrawingCacheEnabled(true);
						// Unlike the save button, this name has no invoice_ prefix, so mailed
						// copies are written to the folder but not added to the gallery.
						String fileName = "invoice"
								+ (requestId==null?(orderId==null?batchId:orderId):requestId) + ".png";
						saveBitmapToFile(
								invoiceImage.getDrawingCache(),
								fileName);
						invoiceImage.setDrawingCacheEnabled(false);
						// Sending runs off the UI thread, and each result message is posted back
						// with runOnUiThread because dialogs must be shown on the UI thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								// If the write failed, the file no longer exists, so nothing is
								// sent and no result message appears; the progress dialog is still
								// dismissed.
								if (imageFile.exists()) {
									try {
										boolean result = MailSender
												.sendAttachmentMail(
														email,
														imageFile
																.getCanonicalPath());
										if (result) {
											InvoiceActivity.this
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															AppUtils.showMessageDialog(
																	InvoiceActivity.this,
																	"", "邮件发送成功");
														}
													});
										} else {
											InvoiceActivity.this
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															AppUtils.showMessageDialog(
																	InvoiceActivity.this,
																	"", "邮件发送失败");
														}
													});
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// This dismiss runs on every path: success, failure, an exception,
								// or a missing file.
								progressDialog.dismiss();
							}
						}).start();
					}
				});
		builder.show();

	}

	/**
	 * Writes under externalDir/syrinia and overwrites any earlier file of the same name. It
	 * sets the imageFile field that callers check after it returns; a failed write deletes the
	 * file.
	 */
	private void saveBitmapToFile(Bitmap bitmap, String fileName) {
		// The folder syrinia under the app's external files directory is created on first use.
		String path = externalDir.getPath() + File.separator + "syrinia";
		File fileFolder = new File(path);

		if (!fileFolder.exists()) { // 如果目录不存在，则创建一个目录
			fileFolder.mkdirs();
		}
		imageFile = new File(path + File.separator + fileName);
		try {
			if (!imageFile.exists()) {
				imageFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				// compress reports a failed write by returning false.
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
					throw new IOException("PNG not written");
				}
				fos.flush();
			} finally {
				fos.close();
			}
		}
		catch (Exception e) {
			// Deleting here makes imageFile.exists() false, which is the failure signal the save
			// and mail paths check.
			imageFile.delete();
			AppUtils.showMessageDialog(this, "权限问题", "您的手机不容许写SD卡");
			e.printStackTrace();
		} 
		// Gallery insertion runs for any invoice_ name, even after a failed write. An exception
		// from insertImage is only printed, and the scan broadcast still goes out for the folder.
		if (fileName.startsWith("invoice_")) {
			// 最后通知图库更新
			try {
				MediaStore.Images.Media.insertImage(this.getContentResolver(),
						imageFile.getAbsolutePath(), fileName, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + path)));
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down outside the focused text field the keyboard is hidden, and every
		// event is still passed on to the normal dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (AppUtils.isTouchOutsideEditText(v, ev)) {
				AppUtils.hideKeyboard(this, v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the permission screen launched in onCreate. Result code 1 closes
		// the activity; any other result continues with init.
		if (requestCode == 0) {
			if (resultCode == 1) {
				finish();
			} else {
				init();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
}
