/*
 * Loads the rows behind one invoice from the app's SQLite file with a single query, chosen by
 * which id the activity carries: a request id, else an order id, else a batch id with its
 * operator. All three queries return the same eight columns in the same order. One loop therefore
 * fills both the per-row maps and the shared country, operator and version fields, which the two
 * file-name methods then build from.
 */
package com.syrinia.rechargeapplication.invoice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data of the invoice the activity was opened for, read from recharge.db: one paid request
 * (reqId), one card order (orderId), or the successful requests of one operator in a batch
 * (batchId and operator). Each line holds phone, money, currency, pay and time.
 */
public class InvoiceInfo {
	/**
	 * Whichever of the three ids was used; the renderer draws it in the invoice header.
	 */
	String id;
	String country;
	String operator;
	String invoiceVersion;
	/**
	 * One map per matching row, in query order; when nothing matches it stays empty and the three
	 * fields above stay null.
	 */
	ArrayList<HashMap<String, String>> lines = new ArrayList<HashMap<String, String>>();

	public InvoiceInfo(InvoiceActivity activity) {
		String sql;
		String[] args;
		if (activity.requestId != null) {
			id = activity.requestId;
			sql = "select phone,money,currency,pay,datetime(createTime,'unixepoch','localtime'),country,operator,invoiceVersion from request where reqId=?";
			args = new String[] { id };
		} else if (activity.orderId != null) {
			id = activity.orderId;
			// A constant stands in for phone so the column order matches the other two queries;
			// the currency comes from the joined country row.
			sql = "select '',t1.credit,t2.currency,t1.payment,datetime(t1.createTime,'unixepoch','localtime'),t1.countryCode,t1.operator,t1.invoiceVersion"
					+ " from orders t1,country t2 where t1.countryCode=t2.code and t1.orderId=?";
			args = new String[] { id };
		} else {
			id = activity.batchId;
			// Only rows with status 5 and a nonzero invoiceVersion are taken, sorted by phone.
			sql = "select phone,money,currency,pay,datetime(createTime,'unixepoch','localtime'),country,operator,invoiceVersion from request"
					+ " where batchId=? and operator=? and invoiceVersion!=0 and status=5 order by phone";
			args = new String[] { id, activity.operator };
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				HashMap<String, String> line = new HashMap<String, String>();
				line.put("phone", cursor.getString(0));
				line.put("money", cursor.getString(1));
				line.put("currency", cursor.getString(2));
				line.put("pay", cursor.getString(3));
				line.put("time", cursor.getString(4));
				// These are overwritten on every row, so they end up holding the last row's
				// values.
				country = cursor.getString(5);
				operator = cursor.getString(6);
				invoiceVersion = cursor.getString(7);
				lines.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * The blank invoice form of this country, operator and invoice version, as the file server
	 * names it, e.g. "template_630_Orange_1.png".
	 */
	public String getInvoiceFileName() {
		return "template_" + country + "_" + operator + "_" + invoiceVersion + ".png";
	}

	/**
	 * Kept beside the form once it is downloaded whole; it holds the form's size in bytes.
	 */
	public String getConfigFileName() {
		return "template_" + country + "_" + operator + "_" + invoiceVersion + ".txt";
	}
}
