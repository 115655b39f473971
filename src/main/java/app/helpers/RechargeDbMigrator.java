/*
 * Brings the app's private SQLite file recharge.db up to its current layout in two phases, both
 * run by migrate. The first phase reads the stored version from the system table and, inside one
 * transaction, applies the column and data changes for each older version to request, whose rows
 * it keeps. The second phase reads the version again and, when it is below "7.5430", drops the
 * seed tables. It then creates whichever of its seven tables is missing and fills each newly
 * created seed table with fixed rows. getDbVersion and hasSavedCountry each open their own
 * connection to the same file, so their reads stay apart from the connection migrate holds.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds no state; all three methods are static, and each opens its own connection to recharge.db.
 */
public class RechargeDbMigrator  {
	
	/**
	 * Some traces. On a fresh file the version is null, so no upgrade block runs and nothing is
	 * dropped; every table is then created and seeded, and system stores "7.5430". A database at
	 * "7.0" runs the blocks from "7.522" onward, then has its seed tables dropped and rebuilt. One
	 * already at "7.5430" runs no block and only creates tables that are missing.
	 */
	public static void migrate(Activity context) {
		// Declared outside both try blocks so that the second phase and the final close reuse the
		// connection opened here. If opening fails it stays null, and the first catch then does
		// nothing.
		SQLiteDatabase db = null;
		try {
			// openOrCreateDatabase makes an empty file when none exists. That empty file has no
			// system table, which is how a first launch ends up with a null version below.
			db = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			// The version is read once, on a separate connection. Each upgrade block moves it on to
			// the version it stores, so an old database runs every later block too. A null value
			// means no system table, no row, or a read error, and it skips every block.
			String version = getDbVersion(context);
			// The upgrade blocks run as one transaction, so a run cut off part way through them
			// stores none of them, and the next launch starts again from the same version instead
			// of repeating an ALTER that already took effect.
			db.beginTransaction();
			// Matches only the exact string "1". Setting the local version to "3.0" lets the 3.x
			// block below fire in the same run, because the system row is not read again. A
			// database at "1" therefore also passes through the 3.x block, the 4.0 block and every
			// threshold block.
			if (version != null && version.equals("1")) {
				db.execSQL("alter table request add commission float");
				// Existing rows get 0 instead of the null that ALTER TABLE ADD leaves in a column
				// added without a default.
				db.execSQL("update request set commission=0");
				db.execSQL("update system set version='3.0'");
				version = "3.0";
			}
			// Unlike the "1" block, this one changes no table layout. It only moves the stored and
			// local version to "3.0", so the 3.x block runs next.
			if (version != null && version.equals("2.0")) {
				db.execSQL("update system set version='3.0'");
				version = "3.0";
			}
			// Both 3.x strings take this path, then go on to the "4.0" block.
			if (version != null && (version.equals("3.0") || version.equals("3.1"))) {
				// Stores '4.0' first. Because every statement shares the transaction, a failure in
				// the ALTERs that follow also undoes this write.
				db.execSQL("update system set version='4.0'");
				db.execSQL("alter table request add way text");
				db.execSQL("alter table request add openId text");
				// Every row present at this point gets the same way value, while openId stays
				// null.
				db.execSQL("update request set way='alipay'");
				version = "4.0";
			}
			// Also reached by databases that started at "1", "2.0" or a 3.x value, through the
			// local version. The three updates replace names stored in request with the codes the
			// seed tables use: the country name is that of the seed row coded 630, and the two
			// currency names are those of the seed rows coded USD and CNY.
			if (version != null && version.equals("4.0")) {
				db.execSQL("update request set country='630' where country='刚果金'");
				db.execSQL("update request set currency='USD' where currency='美元'");
				db.execSQL("update request set currency='CNY' where currency='人民币'");
			}
			// From here on, versions are compared with String.compareTo, which orders character by
			// character, not numerically. Example: "4.0" against "6.0" differs at index 0 with '4'
			// < '6', so this block runs; "7.0" gives a positive result and skips it. None of the
			// threshold blocks writes system.version, so the stored value stays at whatever the
			// blocks above left.
			if (version != null && version.compareTo("6.0") < 0) {
				db.execSQL("alter table request add operator text");
				db.execSQL("alter table request add invoiceVersion integer");
				// Only rows for countries 630 and 636 get an invoiceVersion; rows of any other
				// country keep null.
				db.execSQL("update request set invoiceVersion=1 where country='630'");
				db.execSQL("update request set invoiceVersion=0 where country='636'");
				// SQLite substr is 1-based, so substr(phone,1,2) is the first two characters: a
				// phone '841234567' yields '84' and gets the first operator name. These updates do
				// not filter by country. Rows whose phone starts with none of the listed prefixes
				// keep a null operator.
				db.execSQL("update request set operator='Orange' where substr(phone,1,2)='84' or substr(phone,1,2)='85' or substr(phone,1,2)='80' or substr(phone,1,2)='89'");
				db.execSQL("update request set operator='VodaCom' where substr(phone,1,2)='81' or substr(phone,1,2)='82'");
				// Tests only the first character. The prefixes matched above all start with '8',
				// so no row is matched by both this update and an earlier one.
				db.execSQL("update request set operator='ethio tel' where substr(phone,1,1)='9'");
			}
			// A stored "7.0" compares equal and skips this block, while the chained "4.0" from
			// older databases runs it.
			if (version != null && version.compareTo("7.0") < 0) {
				// batchId, pay, discount and remark start null in every existing row; no update
				// fills them.
				db.execSQL("alter table request add batchId text");
				db.execSQL("alter table request add pay float");
				db.execSQL("alter table request add discount float");
				db.execSQL("alter table request add remark text");
			}
			// A stored "7.0" runs this block because '0' < '5' at index 2. A stored "7.5404" skips
			// it because '4' > '2' at index 3.
			if (version != null && version.compareTo("7.522") < 0) {
                // Added without defaults, so existing rows hold null in both columns.
                db.execSQL("alter table request add bundleName text");
                db.execSQL("alter table request add isConfirmed integer");
            }
            if (version != null && version.compareTo("7.5404") < 0) {
				// Setting currency to NLE in the same statement means a converted row no longer
				// matches currency='SLL'. Example: money 25000 with currency SLL becomes 25 with
				// currency NLE.
				db.execSQL("update request set money=money/1000,currency='NLE' where country='619' and currency='SLL'");
				// Unlike the statement above, this applies to every country 619 row whatever its
				// currency. The 1000.0 divisor keeps the result a floating value. Example: rate
				// 22500 becomes 22.5.
				db.execSQL("update request set rate=rate/1000.0,commission=commission/1000.0 where country='619'");
			}
            if (version != null && version.compareTo("7.5424") < 0) {
                db.execSQL("alter table request add bundleId integer");
            }
			if (version != null && version.compareTo("7.5425") < 0) {
				// The ALTER gives the column a default of 0 for rows inserted later, and the
				// update then sets 0 on every existing row explicitly.
				db.execSQL("alter table request add isHide integer default 0");
				db.execSQL("update request set isHide=0");
			}
			if (version != null && version.compareTo("7.5426") < 0) {
				// Acts on the currency table, not on request, so that table must exist for this
				// block to succeed. Any database that runs this block still stores a version below
				// "7.5430". The second phase therefore drops currency and reseeds the same name
				// for XAF.
				db.execSQL("update currency set currency='非郎' where code='XAF'");
			}
			// Setting the success mark before endTransaction is what commits the work. If any
			// statement above throws, control jumps to the catch without this mark.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch (Exception e) {
			// Any failure in the upgrade blocks, including a duplicate column, rolls them back and
			// then discards the request table and all its rows. The next phase then recreates it
			// empty with the full current schema. A database that did not open has nothing to drop.
			if (db != null) {
				// endTransaction without the success mark rolls the upgrade back. Ending the
				// transaction first also makes the drop below a separately committed statement;
				// inside the transaction it would be rolled back along with everything else. The
				// inTransaction test covers a failure before beginTransaction was reached.
				if (db.inTransaction()) db.endTransaction();
				db.execSQL("drop table if exists request");
			}
		}
		// The second phase, entered after the first one has committed or failed.
		try {
			// Read again instead of reusing the first phase's value, because the blocks above may
			// have rewritten system.version. A database at "1" comes back as "4.0", one at "7.0"
			// still reads "7.0", and a fresh file still gives null.
			String version = getDbVersion(context);
			// Compared as strings, like the blocks above. Both example values fall below "7.5430",
			// so their seed tables are rebuilt. The system row written below stores exactly
			// "7.5430", which compares equal here, so later launches skip the drops. A null
			// version skips them too.
			if (version != null && version.compareTo("7.5430") < 0) {
				// Old seed data is rebuilt; preferences are cleared unless the saved country is known
				SharedPreferences sp = context.getSharedPreferences("rechargeSP", context.MODE_PRIVATE);
				// Must run before the country table is dropped below, since it looks the saved
				// value up in that table. commit writes the cleared preferences synchronously.
				if (!hasSavedCountry(context)) sp.edit().clear().commit();

				// Only seed tables are dropped, so request, orders, orderVC and topPayment keep
				// their rows. The existence checks below find system, currency, country and
				// shortcut missing, so they recreate and refill them. ussd and currencySymbol are
				// dropped here but not recreated by this method.
				db.execSQL("drop table if exists system");
				db.execSQL("drop table if exists currency");
				db.execSQL("drop table if exists country");
				db.execSQL("drop table if exists shortcut");
				db.execSQL("drop table if exists ussd");
				db.execSQL("drop table if exists currencySymbol");
			}

			// Runs on a fresh database or after the first phase dropped request. From commission
			// onward, the columns appear in the same order in which the upgrade blocks add them. A
			// new table and an upgraded one therefore carry the same added columns, so a new
			// column has to be added both here and in a new upgrade block.
			if (!AppUtils.tableExists(db, "request")) {
				db.execSQL("CREATE TABLE request (" +
						"reqId text primary key," +
						"country text," +
						"phone text," +
						"money float," +
						"currency text," +
						"rate float," +
						"createTime integer," +
						"status integer," +
						"retryTimes integer," +
						"retryTime integer," +
						"reFundTimes integer," +
						"reFundTime integer," +
						"commission float," +
						"way text," +
						"openId text," +
						"operator text," +
						"invoiceVersion integer," +
						"batchId text," +
						"pay float," +
						"discount float," +
						"remark text," +
						"bundleName text," +
						"isConfirmed integer," +
						"bundleId integer," +
						"isHide integer default 0" +
						")");
			}

			// orders, orderVC and topPayment are never altered by the upgrade blocks. They are
			// created only when missing and left untouched otherwise, so a column change here
			// reaches only databases that lack the table.
			if (!AppUtils.tableExists(db, "orders")) {
				db.execSQL("CREATE TABLE orders (" +
						"orderId text primary key," +
						"countryCode text," +
						"operator text," +
						"credit integer," +
						"rate float," +
						"payment float," +
						"createTime integer," +
						"status integer," +
						"way text," +
						"invoiceVersion integer" +
						")");
			}

			// orderId is a plain text column with no declared foreign key, so SQLite itself does
			// not tie these rows to orders.
			if (!AppUtils.tableExists(db, "orderVC")) {
				db.execSQL("CREATE TABLE orderVC (" +
						"id text primary key," +
						"orderId text," +
						"faceValue integer," +
						"vcNumber text," +
						"isOperated integer," +
						"cardType text" +
						")");
			}

			// price, months and amount are stored as text, unlike the float amounts in request and
			// orders.
			if (!AppUtils.tableExists(db, "topPayment")) {
				db.execSQL("CREATE TABLE topPayment (" +
						"orderId text primary key," +
						"serviceId text," +
						"price text," +
						"months text," +
						"amount text," +
						"createTime integer," +
						"status integer," +
						"topStartTime integer," +
						"topEndTime integer" +
						")");
			}

			// Created on a fresh file or after the drop above, with a single row.
			if (!AppUtils.tableExists(db, "system")) {
				db.execSQL("CREATE TABLE system (" +
						"version text," +
						"crash text," +
						"serviceIds text" +
						")");
				// The seeded version equals the threshold tested above, so a database built or
				// rebuilt here counts as current on later launches. Raising that threshold means
				// raising this value too, or the seed tables would be dropped on every launch.
				db.execSQL("insert into system VALUES (?,?,?)", new Object[]{"7.5430", "", ","});
			}

			// Filled whenever the table is missing, which includes every rebuild after the drop
			// above.
			if (!AppUtils.tableExists(db, "currency")) {
				db.execSQL("CREATE TABLE currency (" +
						"currency text," +
						"symbol text," +
						"code text," +
						"rate float" +
						")");
				// Values bind by position to currency, symbol, code and rate, and both integer and
				// decimal rates go into a float column. The codes in the third position are
				// distinct across these rows, and the currency of each country row below matches
				// one of them.
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"美元", "$", "USD", 1});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"人民币", "¥", "CNY", 7.2});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"比尔", "Birr", "ETB", 40});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"先令", "UGX", "UGX", 3910});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"西法", "XOF", "XOF", 540});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"非郎", "XAF", "XAF", 560});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"塞地", "￠", "GHS", 5.5});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"利昂", "NLE", "NLE", 12});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"几郎", "GNF", "GNF", 10000});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"宽扎", "Kz", "AON", 770});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"克瓦查", "K", "ZMW", 21});
				// Shares its first-column name with the UGX row, so a lookup by that name matches
				// two rows while a lookup by code matches one.
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"先令", "TSh", "TZS", 54});
				db.execSQL("insert into currency VALUES (?,?,?,?)", new Object[]{"磅", "SSP", "SSP", 475});
			}

			if (!AppUtils.tableExists(db, "country")) {
				db.execSQL("CREATE TABLE country (" +
						"country text," +
						"code text," +
						"currency text," +
						"creditName text," +
						"url text," +
						"prefixLength integer," +
						"phoneLength integer," +
						"minMoney integer," +
						"maxMoney integer," +
						"allow0Prefix integer," +
						"creditScale integer," +
						"isVC integer," +
						"isExistBundle integer" +
						")");
				// Thirteen values bind by position to the columns above. For this row that gives
				// code 630, currency USD, prefixLength 2, phoneLength 9, minMoney 1, maxMoney 200,
				// allow0Prefix 0, creditScale 2, isVC 0 and isExistBundle 1.
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"刚果金", "630", "USD", "U", "http://drc.topup.example:8080/recharge/", 2, 9, 1, 200, 0, 2, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"埃塞俄比亚", "636", "ETB", "Birr", "http://eth.topup.example:8080/recharge/", 0, 9, 10, 5000, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"科特迪瓦", "612", "XOF", "FCFA", "http://ivc.topup.example:8080/recharge/", 0, 10, 200, 40000, 1, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"喀麦隆", "624", "XAF", "FCFA", "http://cam.topup.example:8080/recharge/", 0, 9, 200, 40000, 0, 0, 0, 0});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"马里", "610", "XOF", "FCFA", "http://mal.topup.example:8080/recharge/", 0, 8, 200, 40000, 0, 0, 0, 0});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"加纳", "620", "GHS", "￠", "http://gha.topup.example:8080/recharge/", 0, 9, 3, 500, 0, 0, 0, 1});
				// Seeded with currency NLE, the same code the 7.5404 block gives old SLL rows of
				// country 619.
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"塞拉利昂", "619", "NLE", "NLE", "http://sil.topup.example:8080/recharge/", 0, 8, 3, 600, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"加蓬", "628", "XAF", "FCFA", "http://gab.topup.example:8080/recharge/", 0, 8, 200, 100000, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"几内亚", "611", "GNF", "GNF", "http://gui.topup.example:8080/recharge/", 0, 9, 3000, 1000000, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"利比里亚", "618", "USD", "USD", "http://lib.topup.example:8080/recharge/", 1, 9, 1, 200, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"坦桑尼亚", "640", "TZS", "TSh", "http://tan.topup.example:8080/recharge/", 2, 9, 1000, 170000, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"安哥拉", "631", "AON", "Kz", "http://ang.topup.example:8080/recharge/", 0, 9, 500, 40000, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"赞比亚", "645", "ZMW", "K", "http://zam.topup.example:8080/recharge/", 0, 9, 1, 1000, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"多哥", "615", "XOF", "FCFA", "http://tog.topup.example:8080/recharge/", 0, 8, 200, 40000, 0, 0, 0, 0});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"塞内加尔", "608", "XOF", "FCFA", "http://sen.topup.example:8080/recharge/", 0, 9, 200, 40000, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"刚果布", "629", "XAF", "FCFA", "http://cog.topup.example:8080/recharge/", 0, 9, 200, 40000, 1, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"南苏丹", "659", "SSP", "SSP", "http://ssd.topup.example:8080/recharge/", 0, 9, 100, 100000, 0, 0, 0, 0});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"尼日尔", "614", "XOF", "FCFA", "http://nig.topup.example:8080/recharge/", 0, 8, 200, 40000, 0, 0, 0, 0});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"贝宁", "616", "XOF", "FCFA", "http://ben.topup.example:8080/recharge/", 0, 10, 200, 40000, 1, 0, 0, 0});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"津巴布韦", "648", "USD", "USD", "http://zim.topup.example:8080/recharge/", 0, 9, 1, 100, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"乌干达", "641", "UGX", "UGX", "http://ugd.topup.example:8080/recharge/", 0, 9, 1000, 250000, 0, 0, 0, 1});
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"中非共和国", "623", "XAF", "XAF", "http://car.topup.example:8080/recharge/", 0, 8, 200, 40000, 0, 0, 0, 1});
				// The only country row with minMoney and maxMoney both 0 and phoneLength 11, and
				// the only country code with no shortcut rows below.
				db.execSQL("insert into country VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"中国", "460", "CNY", "¥", "http://ivc.topup.example:8080/recharge/", 0, 11, 0, 0, 0, 0, 0, 0});
			}

			// Rows are grouped by countryCode, and each code used matches a country row above.
			// Each row pairs an action label with the value to dial or show. In APN rows the value
			// is an access point name, not a dial string, and some values are written steps
			// instead of a single code.
			if (!AppUtils.tableExists(db, "shortcut")) {
				db.execSQL("CREATE TABLE shortcut (" +
						"countryCode text," +
						"operatorName text," +
						"action text," +
						"ussd text" +
						")");
				// Values bind by position to countryCode, operatorName, action and ussd. The table
				// declares no key, so nothing stops duplicate rows.
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Orange", "查询余额", "*211#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Orange", "查询流量", "*125#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Orange", "购买流量", "*101*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Orange", "APN", "iew.orange.com"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "VodaCom", "查询号码", "*1489#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "VodaCom", "查询余额", "*1100#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "VodaCom", "查询流量", "*1100*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "VodaCom", "购买流量", "*1111#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "VodaCom", "APN", "vodanet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Airtel", "查询号码", "*502#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Airtel", "查询余额", "*565#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Airtel", "查询流量", "拨打*425#后选8"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Airtel", "购买流量", "*425#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Airtel", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Africell", "查询号码", "*1000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Africell", "查询余额", "*1000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Africell", "查询流量", "*111*11#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Africell", "购买流量", "*111*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"630", "Africell", "APN", "internet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MOOV", "查询号码", "*106#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MOOV", "查询余额", "*100#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MOOV", "查询流量", "*303*3*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MOOV", "购买流量", "*303#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MOOV", "APN", "moov"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MTN", "查询号码", "#99#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MTN", "查询余额", "#100#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MTN", "查询流量", "#100#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MTN", "购买流量", "*105*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "MTN", "APN", "web.mtn.ci"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "Orange", "查询号码", "#99#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "Orange", "查询余额", "#122#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "Orange", "查询流量", "#111*2*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "Orange", "购买流量", "#111#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"612", "Orange", "APN", "orangeciweb"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"636", "埃塞电信", "查询号码", "*111#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"636", "埃塞电信", "查询余额", "*804#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"636", "埃塞电信", "查询流量", "*804#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"636", "埃塞电信", "购买流量", "*999#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"636", "埃塞电信", "APN", "etc.com"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "Orange", "查询号码", "*99#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "Orange", "查询余额", "#123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "Orange", "查询流量", "#145*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "Orange", "购买流量", "#145*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "Orange", "APN", "orange"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "MTN", "查询号码", "*123*6*4#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "MTN", "查询余额", "*155#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "MTN", "查询流量", "*157*99#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "MTN", "购买流量", "*157#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"624", "MTN", "APN", "internet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Malitel", "查询号码", "*100#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Malitel", "查询余额", "*101#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Malitel", "查询流量", "*101#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Malitel", "购买流量", "#555#3#1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Malitel", "APN", "web.malitel3.ml"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Orange", "查询号码", "#101#45#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Orange", "查询余额", "#123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Orange", "查询流量", "拨#123#后选Forfait Internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Orange", "购买流量", "#101#21#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"610", "Orange", "APN", "internet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "MTN", "查询号码", "拨打*156#后选1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "MTN", "查询余额", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "MTN", "查询流量", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "MTN", "购买流量", "*138#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "MTN", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "Telecel", "查询号码", "*127#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "Telecel", "查询余额", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "Telecel", "查询流量", "*126#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "Telecel", "购买流量", "*700#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "Telecel", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "airteltigo", "查询号码", "*703#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "airteltigo", "查询余额", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "airteltigo", "查询流量", "*504#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "airteltigo", "购买流量", "*533#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"620", "airteltigo", "APN", "internet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Africell", "查询号码", "*988#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Africell", "查询余额", "*140#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Africell", "查询流量", "*113*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Africell", "购买流量", "*113#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Africell", "APN", "africellnet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Orange", "查询号码", "*988#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Orange", "查询余额", "*137#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Orange", "查询流量", "*137*8#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Orange", "购买流量", "*800#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Orange", "APN", "orange"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Qcell", "查询号码", "*160#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Qcell", "查询余额", "*101#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Qcell", "查询流量", "*303*5*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Qcell", "购买流量", "*303*1*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"619", "Qcell", "APN", "qcellnet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Libertis", "查询号码", "*99#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Libertis", "查询余额", "#111#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Libertis", "查询流量", "#111#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Libertis", "购买流量", "*222#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Libertis", "APN", "libertis"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Airtel", "查询号码", "*435#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Airtel", "查询余额", "*137#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Airtel", "查询流量", "*137#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Airtel", "购买流量", "*111*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"628", "Airtel", "APN", "internet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Orange", "查询号码", "*99#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Orange", "查询余额", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Orange", "查询流量", "*222*5#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Orange", "购买流量", "*222#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Orange", "APN", "orangenet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "MTN", "查询号码", "*223#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "MTN", "查询余额", "*223#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "MTN", "查询流量", "*223*20#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "MTN", "购买流量", "*100*3#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "MTN", "APN", "internet.areeba.com.gn"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Cellcom", "查询号码", "*222#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Cellcom", "查询余额", "*223#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Cellcom", "查询流量", "*223#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Cellcom", "购买流量", "*777#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"611", "Cellcom", "APN", "internet.cellcom.com"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "Orange", "查询号码", "*126#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "Orange", "查询余额", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "Orange", "查询流量", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "Orange", "购买流量", "*352*1*2*1*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "Orange", "APN", "orange"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "LoneStar", "查询号码", "*160*1*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "LoneStar", "查询余额", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "LoneStar", "查询流量", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "LoneStar", "购买流量", "*352#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"618", "LoneStar", "APN", "default"});

				// Country 631 mixes the common action labels with buyData and buyBalance rows and
				// with rows whose action names a package. The values in those rows are either dial
				// strings or free text.
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "buyData", "*106*充值码#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "buyBalance", "*100*充值码#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "buyBalance", "*198*充值码#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "查询余额", "*102#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "查询号码", "*103*0#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "查询流量", "*102*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "1G1500Kz31天", "发NET 150短信到19107"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "1.5G2000Kz31天", "发NET 200短信到19107"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "3G3000Kz31天", "发NET 300短信到19107"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "6G5000Kz31天", "发NET 500短信到19107"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "12G10000Kz31天", "发NET 1000短信到19107"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "30G25000Kz60天", "发NET 2500短信到19107"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "50G35000Kz60天", "发NET 3500短信到19107"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "400M+50分钟1000Kz7天", "*145*1000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "1G+100分钟2000Kz7天", "*145*2000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "3G+300分钟5000Kz7天", "*145*5000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "8G+750分钟10000Kz7天", "*145*10000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "查询余额", "*196#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "查询号码", "*192#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "2G2000Kz30天", "*200*2000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "6G5000Kz30天", "*200*5000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "10G8000Kz30天", "*200*8000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "350分同网+15分跨网+1G30天", "*500*10500#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "600分同网+80分跨网+2G30天", "*500*15000#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "MOVICEL", "APN", "internet.movicel.co.ao"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "UNITEL", "APN", "internet.unitel.co.ao"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "Africell", "查询号码", "*123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "Africell", "查询余额", "*123*2*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "Africell", "查询流量", "*123*2*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "Africell", "购买流量", "*123*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"631", "Africell", "APN", "internet.africell.ao"});

				// Country 645 also uses buyBalance and buyData actions. Its three buyBalance rows,
				// one per operator, share the same value.
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "AIRTEL", "查询号码", "*121*2*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "AIRTEL", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "AIRTEL", "buyBalance", "*113*充值码#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "AIRTEL", "查询余额", "*114#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "AIRTEL", "查询流量", "*117*6#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "AIRTEL", "购买流量", "*117*4#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "MTN", "buyBalance", "*113*充值码#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "MTN", "查询号码", "*123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "MTN", "查询余额", "*114#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "MTN", "查询流量", "*114#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "MTN", "购买流量", "*117#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "MTN", "buyData", "*117*充值码#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "MTN", "APN", "INTERNET"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "ZAMTEL", "APN", "default "});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "ZAMTEL", "查询号码", "*100#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "ZAMTEL", "查询余额", "*114#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "ZAMTEL", "buyBalance", "*113*充值码#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "ZAMTEL", "查询流量", "*117#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"645", "ZAMTEL", "购买流量", "*117#"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Vodacom", "查询号码", "拨*106#再选1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Vodacom", "查询余额", "*102#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Vodacom", "查询流量", "*149*60#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Vodacom", "购买流量", "*149*01#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Vodacom", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Tigo", "查询号码", "*99#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Tigo", "查询余额", "*102#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Tigo", "查询流量", "*102#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Tigo", "购买流量", "*148*00#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Tigo", "APN", "tigolte"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Halotel", "查询号码", "拨*106#再选1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Halotel", "查询余额", "*102#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Halotel", "查询流量", "*102*01#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Halotel", "购买流量", "拨打*148*66#选3"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Halotel", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Airtel", "查询号码", "拨*106#再选1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Airtel", "查询余额", "*102#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Airtel", "查询流量", "*102#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Airtel", "购买流量", "拨打*149*99#选5"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"640", "Airtel", "APN", "Internet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "TOGOCELL", "查询号码", "*555#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "TOGOCELL", "查询余额", "*444#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "TOGOCELL", "查询流量", "*919*8*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "TOGOCELL", "购买流量", "*104*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "TOGOCELL", "APN", "internet.togocel"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "MOOV", "查询号码", "*100*1*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "MOOV", "查询余额", "*101#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "MOOV", "查询流量", "*400*4#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "MOOV", "购买流量", "*400#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"615", "MOOV", "APN", "moov"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Orange", "查询号码", "#237#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Orange", "查询余额", "*123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Orange", "查询流量", "#1234#3#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Orange", "购买流量", "#1234#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Orange", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Free", "查询号码", "#176#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Free", "查询余额", "#176#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Free", "查询流量", "#176#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Free", "购买流量", "#100#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Free", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Expresso", "查询号码", "*160#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Expresso", "查询余额", "*222#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Expresso", "查询流量", "*222#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Expresso", "购买流量", "*5#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"608", "Expresso", "APN", "expresso"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "MTN", "查询号码", "*135*8#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "MTN", "查询余额", "*555#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "MTN", "查询流量", "*125*4*8#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "MTN", "购买流量", "*125#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "MTN", "APN", "internet.mtn.cg"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "Airtel", "查询号码", "*120#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "Airtel", "查询余额", "*137#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "Airtel", "查询流量", "*137#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "Airtel", "购买流量", "*121#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"629", "Airtel", "APN", "internet.cg.airtel.com"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Zain", "查询号码", "*800#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Zain", "查询余额", "*888#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Zain", "查询流量", "*101*6#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Zain", "购买流量", "*106#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Zain", "APN", "zain.com"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "MTN", "查询号码", "*100*16#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "MTN", "查询余额", "*131#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "MTN", "查询流量", "*141#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "MTN", "购买流量", "*100*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "MTN", "APN", "MTN"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Digitel", "查询号码", "*122#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Digitel", "查询余额", "*131#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Digitel", "查询流量", "*131#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Digitel", "购买流量", "*200#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"659", "Digitel", "APN", "digitel"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Airtel", "查询号码", "*403*1#选1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Airtel", "查询余额", "*121#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Airtel", "查询流量", "*121#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Airtel", "购买流量", "*141#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Airtel", "APN", "airtel.ne"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Orange", "查询号码", "#999#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Orange", "查询余额", "#123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Orange", "查询流量", "#123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Orange", "购买流量", "#225#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Orange", "APN", "orange.ne"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Moov", "查询号码", "*800*3#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Moov", "查询余额", "*100#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Moov", "查询流量", "*100*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Moov", "购买流量", "*888*1*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"614", "Moov", "APN", "internet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "MTN", "查询号码", "拨打*103#后回复1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "MTN", "查询余额", "*104#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "MTN", "查询流量", "*104#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "MTN", "购买流量", "*123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "MTN", "APN", "internet.mtn.bj"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "Moov", "查询号码", "*124#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "Moov", "查询余额", "*104#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "Moov", "查询流量", "拨打*123#后选6"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "Moov", "购买流量", "拨打*123#后选1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"616", "Moov", "APN", "moov"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "ECONET", "查询号码", "*111#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "ECONET", "查询余额", "*125#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "ECONET", "查询流量", "拨打*143#后依次选1,7,1,1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "ECONET", "购买流量", "拨打*143#后选1,2,1"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "ECONET", "APN", "econet.net"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "NetOne", "查询号码", "*120*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "NetOne", "查询余额", "*134#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "NetOne", "查询流量", "*379#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "NetOne", "购买流量", "*379#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"648", "NetOne", "APN", "netone"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "MTN", "查询号码", "*160*7*1#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "MTN", "查询余额", "*131#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "MTN", "查询流量", "*131#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "MTN", "购买流量", "*160#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "MTN", "APN", "internet"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "Airtel", "查询号码", "*120#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "Airtel", "查询余额", "*131#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "Airtel", "查询流量", "*131#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "Airtel", "购买流量", "*175#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"641", "Airtel", "APN", "internet"});

				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Orange", "查询号码", "#901#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Orange", "查询余额", "#123#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Orange", "查询流量", "#111*2*3#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Orange", "购买流量", "#111*2#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Orange", "APN", "orangecawap"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Telecel", "查询号码", "*168#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Telecel", "查询余额", "*777#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Telecel", "查询流量", "*885*3#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Telecel", "购买流量", "*885#"});
				db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{"623", "Telecel", "APN", "default"});

			}
		} catch (Exception e) {
			// Failures here are only printed. These statements run outside any transaction, so
			// each commits as it runs and tables created before the failure remain. Every create
			// is guarded by an existence test, so the next launch creates only the tables still
			// missing, and a table that already exists keeps whatever rows it holds.
			e.printStackTrace();
		}
		finally {
			// Closes the connection opened at the start, whether or not the second phase finished.
			if (db != null) db.close();
		}
	}
	
	/**
	 * Returns the version column of the first row that the query on system yields. It returns null
	 * when the table has no row or the query fails, as on a fresh file with no system table. It
	 * opens and closes its own connection, which lets migrate call it while its own connection
	 * stays open.
	 */
	public static String getDbVersion(Activity context) {
		SQLiteDatabase db = null;
		Cursor c = null;
		String version = null;
		try {
			db = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			// There is no ORDER BY. The seed code writes a single row, so that row is the result.
			c = db.rawQuery("select version from system", null);
			if (c.moveToNext()) version = c.getString(0);
		}
		catch (Exception e) {
			// A missing table or a failed open is printed here and leaves version null, which
			// migrate treats as nothing to upgrade and nothing to drop.
			e.printStackTrace();
		}
		finally {
			// The cursor is closed before the database, each only if it was obtained.
			if (c != null) c.close();
			if (db != null) db.close();
		}
		return version;
	}

	/**
	 * True when the value saved under the preference key country matches a row of the country
	 * table on its first column, which holds names, not codes. False on no match or on any error.
	 */
	private static boolean hasSavedCountry(Activity context) {
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean has = false;
		try {
			db = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			// The preference value is bound as an argument, not joined into the SQL text. A
			// failure while querying or binding lands in the catch below and leaves the result
			// false.
			c = db.rawQuery("select country from country where country=?", new String[]{AppUtils.getPreference(context, "country")});
			// Any one matching row is enough; duplicates do not change the result.
			if (c.moveToNext()) has = true;
		}
		catch (Exception e) {
			// A false result from here makes migrate clear every value in the rechargeSP
			// preferences.
			e.printStackTrace();
		}
		finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
		return has;
	}
	
}
