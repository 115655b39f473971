/*
 * Static helpers for a recharge client: JSON and query-string parsing, MD5 hex hashing, an
 * encrypted form POST, SharedPreferences and SQLite lookups, and status-bar, dialog and keyboard
 * tweaks. Most requests go through postEncryptedRequest, whose text result is then handed to
 * parseResponse or getFailedMessage. Those read the first character as a flag: "e" means an error,
 * "v" means an update notice, and anything else means data. Stored values such as the user record
 * are query strings that parseQueryToMap turns back into maps. Most methods catch their own
 * exceptions and return an empty, null or partial value instead of throwing.
 */
package app.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {

	public static ProgressDialog progressDialog;
	public static ProgressBar progressBar;
	/**
	 * Pixels per dp, used only by setLayoutToStatusBarHeight; it keeps the default of 3.0 unless a
	 * caller assigns it.
	 */
	public static float density=3.0f;

	/**
	 * Flattens each object of the array stored under search into a String map, using getString for
	 * every value. If parsing fails, the list holds only the objects read before the failure, or
	 * is empty if the root or key is missing.
	 */
	public static ArrayList<HashMap<String, String>> parseJsonArray(String jsonStr, String search) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		try {
			JSONObject root = new JSONObject(jsonStr);
			JSONArray array = root.getJSONArray(search);

			for(int i=0; i < array.length(); i++) {
			     JSONObject element = array.getJSONObject(i);
			     HashMap<String, String> item = new HashMap<String, String>();
			     Iterator keys = element.keys();
			     while (keys.hasNext()){
			        String key = (String) keys.next();
					// getString converts nested objects, numbers and booleans to their text form,
					// so every value in the map is a String.
					item.put(key, element.getString(key));
			     }
				result.add(item);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same flattening as parseJsonArray, but for one nested object. It returns null rather than an
	 * empty map when the JSON or key is missing.
	 */
	public static HashMap<String, String> parseJsonObject(String jsonStr, String search) {
		HashMap<String, String> result = null;
		try {
			JSONObject root = new JSONObject(jsonStr);
			JSONObject element = root.getJSONObject(search);

			HashMap<String, String> item = new HashMap<String, String>();
			Iterator keys = element.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				item.put(key, element.getString(key));
			}
			result = item;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null only if UTF-8 is unavailable; a null s throws NullPointerException to the
	 * caller.
	 */
	public static String md5HexOfString(String s) {
		try {
			return md5Hex(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
    }

	/**
	 * Produces 32 lowercase hex characters for the 16-byte MD5 digest. Each byte becomes two
	 * characters, high nibble first, so 0xA7 gives "a7". Any exception makes it return null.
	 */
	public static final String md5Hex(byte[] b) {
		char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(b);
			byte[] d = messageDigest.digest();
			char out[] = new char[d.length << 1];

			for (int i = 0, j = 0; i < d.length; i++) {
				out[j++] = hexChar[(0xF0 & d[i]) >>> 4];
				out[j++] = hexChar[0x0F & d[i]];
			}

			return new String(out);
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Builds "key=value&" for each non-null value, encoding only the value. The order follows
	 * HashMap iteration, and a trailing "&" is always left. For example {a=x y} gives "a=x+y&".
	 */
	public static String buildQuery(HashMap<String, String> m) {
		String q="";
		try {
			for(Map.Entry<String, String> entry : m.entrySet()) {
				if(entry.getValue()==null)
					continue;
				q += entry.getKey() + "=";
				q += URLEncoder.encode(entry.getValue(), "utf-8")+"&";
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return q;
	}

	/**
	 * Arguments alternate key, value. For example ("a","1","b","x y") gives "a=1&b=x+y&". The
	 * index is advanced twice per pass: once inside m[++i] and once by the loop.
	 */
	public static String buildQueryFromPairs(String... m) {
		String q="";
		try {
			for(int i = 0;i<m.length;i++){
				q += m[i] + "=";
				q += URLEncoder.encode(m[++i], "utf-8")+"&";
				if(i==m.length-1)
					break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return q;
	}

	public static String postEncryptedRequest(String urlStr, String action, String query) {
		String result = "";
		// Appended before encryption, so the server sees it as the last field of the decrypted
		// query.
		query+="version=7.5430&";

		BufferedWriter out = null;
		BufferedReader reader = null;
		try {
			// request id: last 8 digits of the current time
			String inp = System.currentTimeMillis()+"";
			inp = inp.substring(inp.length() - 8);
			String requestId = inp;
			// key: last 8 characters of the id's md5
			inp = md5HexOfString(inp);
			inp = inp.substring(inp.length() - 8);
			String key = inp;

			// encrypt
			String data = DesCipher.encryptToHex(query.getBytes("UTF-8"), key);

			// Timeouts are 20 s to connect and 60 s to read. Either one raises an exception, which
			// ends in the generic network-error result.
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(60000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.connect();

			// post data
			out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
			// The request id and action go in plain text. Only the query is sent as DES-encrypted
			// hex in "d", so the id must match the key used above.
			out.write("i=" + requestId + "&t=" + action + "&d=" + data);
			out.flush();

			// get response
			reader = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without their line breaks, so the hex response must not depend
				// on newlines.
				result += line;
			}

			reader.close();

			// decrypt
			byte[] decrypted = DesCipher.decryptHex(result, key);
			// The decrypted text is URL-decoded once more. A null result from decryptHex is turned
			// into an "e,"-prefixed error message so that parseResponse shows it as an error.
			if(decrypted != null)
				result = URLDecoder.decode(new String(decrypted, "UTF-8"), "utf-8");
			else
				result = "e,请检查您手机使用的网络，官方微信:sample-account";

		} catch (Exception e) {
			// HttpURLConnection raises FileNotFoundException when reading the body of an HTTP
			// error status such as 404. That case gets a distinct "e," message; every other
			// failure gets the generic network message.
			if(e.toString().startsWith("java.io.FileNotFoundException")){
				result = "e,系统到这个国家的网络中断,等待系统管理员恢复，官方微信:sample-account";
			} else {
				result = "e,请检查您手机使用的网络或更换手机网络试试，官方微信:sample-account";
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Must run before queryCountryUrl or any other reader of recharge.db expects its tables to
	 * exist.
	 */
	public static void initApp(Activity activity) {
		RechargeDbMigrator.migrate(activity);
	}

	public static String getPreference(Context c, String name) {
		return getPreferenceWithDefault(c, name, "");
	}

	/**
	 * Every preference lives in the private "rechargeSP" file, which putPreference also writes.
	 */
	public static String getPreferenceWithDefault(Context c, String name, String defaultValue) {
		return c.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE).getString(name, defaultValue);
	}

	/**
	 * Looks up the platform dimension by name. If it is not found, getDimensionPixelSize throws
	 * rather than returning 0.
	 */
	private static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
	}

	/**
	 * Returns the url column of the first row whose code matches, or null if there is no row or
	 * the query fails. The database is opened and closed on every call.
	 */
	public static String queryCountryUrl(Context c, String countryCode) {
		SQLiteDatabase DB = null;
		Cursor cursor=null;
		String result=null;
		try {
			DB = c.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			cursor = DB.rawQuery("select url from country where code=?", new String[]{countryCode});
			if (cursor.moveToNext()) {
				result = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (cursor != null)
				cursor.close();
			if (DB != null)
				DB.close();
		}
		return result;
	}

	public static HashMap<String, String> getUserInfo(Context c) {
		// The "user" preference holds a query string. An unset value gives "", which parses to an
		// empty map.
		return parseQueryToMap(getPreference(c, "user"));
	}

	/**
	 * Returns false without touching the IME when there is no window token, for example when the
	 * view is detached.
	 */
	public static boolean hideKeyboard(Activity a, IBinder windowToken) {
		if(windowToken != null) {
			InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
			return imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}

	/**
	 * Lets content draw under a transparent status bar. LAYOUT_STABLE keeps inset values the same
	 * when the bars toggle.
	 */
	public static void setTransparentStatusBar(Activity activity){
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	public static boolean isNightMode(Context context){
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Returns true only when v is an EditText and the event point lies outside its window
	 * rectangle. Edges count as outside because the comparisons are strict.
	 */
	public static boolean isTouchOutsideEditText(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = {0, 0};
			v.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top
					+ v.getHeight(), right = left + v.getWidth();
			Log.e("---","event.getX()="+event.getX() + ",left="+left+",right="+right + ",event.getY()="+event.getY()+",top="+top+",bottom="+bottom);
			if (event.getX() > left && event.getX() < right && event.getY() > top
					&& event.getY() < bottom)
				return false;
			else
				return true;
		}
		return false;
	}

	/**
	 * The name is trimmed and matched exactly against sqlite_master. Any query error reports
	 * false.
	 */
	public static boolean tableExists(SQLiteDatabase db, String tableName){
		boolean result=false;
		if(tableName==null)
			return false;
		Cursor cursor=null;
		try {
			cursor=db.rawQuery("select count(*) as c from sqlite_master where type ='table' and name =? ", new String[]{tableName.trim()});
			if(cursor.moveToNext()){
				if(cursor.getInt(0)>0)
					result=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Not cancelable by back or outside touch; the neutral button only closes it. Each of the
	 * other two buttons opens a download page in a VIEW intent through the given context.
	 */
	public static void showUpdateDialog(String message, Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("版本升级").setMessage(message).setCancelable(false)
				.setNeutralButton("取消", null);
		b.setNegativeButton("应用宝下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				di.dismiss();
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.example.mobiletopup"));
				context.startActivity(intent);
			}
		});
		b.setPositiveButton("官网下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				di.dismiss();
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse("http://www.topup-vendor.example/open/go"));
				context.startActivity(intent);
			}
		});
		b.show();
	}

	/**
	 * For an error such as "e,Timeout" it returns "Timeout". For any string not starting with "e"
	 * it returns null, meaning no failure. For null or empty input it returns a fixed network
	 * message.
	 */
	public static String getFailedMessage(ProgressDialog pd, String str, Context c) {
		if (pd != null)
			pd.dismiss();
		if (str == null || str.equals(""))
			return "网络问题，无法正常提供业务，请稍后重试";
		return str.startsWith("e") ? (str.length() > 2 ? str.substring(2) : "") : null;
	}

	public static String handleResponse(ProgressDialog pd, String str, Context c) {
		return parseResponse(pd, str, c, true);
	}

	/**
	 * The context must be an Activity, because of the cast. Flag parsing skips the separator at
	 * index 1: "d,abc" returns "abc", and "d," or "d" returns "". Errors and update notices return
	 * null after showing their dialog. Errors are shown only when a dialog was passed.
	 */
	public static String parseResponse(ProgressDialog pd, String str, Context c, boolean dismissDialog) {
		String result = null;
		if (((Activity)c).isFinishing())
			return null;
		if(dismissDialog&&pd!=null)
			pd.dismiss();
		if (str != null && !str.equals("")) {
			String flag = str.substring(0, 1);
			String payload;
			if (str.length() > 2) {
				payload = str.substring(2, str.length());
			} else
				payload = "";
			if (flag.equals("e")) {
				if(pd!=null)
					showMessageDialog(c, "", payload);
			} else if (flag.equals("v")) {
				showUpdateDialog(payload, c);
			} else {
				try {
					URLDecoder.decode(payload, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				result = payload;
			}
		} else {
			Toast.makeText(c, "网络问题，无法正常提供业务，请稍后重试", Toast.LENGTH_SHORT).show();
		}
		return result;

	}

	/**
	 * A null query throws from the StringTokenizer constructor, because that call is outside the
	 * try.
	 */
	public static HashMap<String, String> parseQueryToMap(String query) {
		return parseQueryInto(query, null);
	}

	public static HashMap<String, String> parseQueryInto(String query, HashMap<String, String> map) {

		if (map == null)
			map = new HashMap<String, String>();
		// Example: "a=1&b=&c=x%20y" yields {a=1, b="", c="x y"}. A token with no "=" makes
		// substring throw; the catch then ends parsing, keeping the pairs already read. Repeated
		// keys keep the last value.
		StringTokenizer st = new StringTokenizer(query, "&");
		try {
			while (st.hasMoreTokens()) {
				String temp = st.nextToken();
				int index = temp.indexOf("=");
				String key = temp.substring(0, index);
				map.put(key, temp.length()>index+1?URLDecoder.decode(temp.substring(index+1, temp.length()), "utf-8"):"");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public static void putPreference(Context c, String name, String value) {
		// commit() writes synchronously, so a value is visible on disk as soon as the call
		// returns.
		c.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE).edit().putString(name, value).commit();
	}

	/**
	 * Selects the first item whose toString equals carrier. If there is none and add is true, the
	 * adapter is replaced by a string adapter of the old items plus carrier, and that new last
	 * entry is selected.
	 */
	public static void selectSpinnerItem(Spinner sp, String carrier, boolean add) {
		Adapter adapter = sp.getAdapter();
		int len = adapter.getCount();
		String[] list=new String[len+1];
		boolean exist=false;
		for (int i = 0; i < len; i++) {
			list[i]=adapter.getItem(i).toString();
			if (carrier.equals(adapter.getItem(i).toString())) {
				sp.setSelection(i);
				exist=true;
				break;
			}
		}
		if(!exist&&add){
			list[len]=carrier;
			ArrayAdapter<String> ap = new ArrayAdapter<String>(sp.getContext(), android.R.layout.simple_spinner_item, list);
			ap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(ap);
			sp.setSelection(len);
		}
	}

	public static void setLayoutToStatusBarHeight(Context c, LinearLayout targetLayout){
		int statusBarHeight=getStatusBarHeight(c);
		// The threshold is 30 dp in pixels: 90 px at the default density of 3.0. Smaller status
		// bars leave the layout height unchanged.
		if(statusBarHeight > 30*density) {
			ViewGroup.LayoutParams params = targetLayout.getLayoutParams();
			params.height = statusBarHeight;
			targetLayout.setLayoutParams(params);
		}
	}

	public static void setStatusBarColor(Activity a, int color){
		try {
			Window window = a.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// color is a resource id, not an ARGB value; an unknown id is caught and logged.
			window.setStatusBarColor(a.getResources().getColor(color));
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void showMessageDialog(Context c, String title, String message) {
		// Skipped while the activity is finishing, because showing a dialog on a finishing
		// activity can fail with a window error.
		if (((Activity)c).isFinishing())
			return;
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(title);
		b.setMessage(message);
		b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				di.dismiss();
			}
		});
		b.show();
	}

	/**
	 * An interrupt is logged and the method returns early. The thread's interrupt flag is left
	 * cleared.
	 */
	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
