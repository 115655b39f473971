/*
 * Checks the helper classes under Robolectric: initApp creating, upgrading or failing to open
 * recharge.db, the DES round trip, the decimal rounding rules and the server answer parser.
 * count() runs a single-value query and reads it as an int.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static int count(SQLiteDatabase db, String sql) {
        // Meant for count queries, which always return exactly one row.
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToNext();
            return c.getInt(0);
        }
    }

    @Test
    public void migrateCreatesAndSeedsTheDatabase() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        AppUtils.initApp(a);
        SQLiteDatabase db = a.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
        // A fresh database gets all 23 country rows and a non-empty shortcut table, and a version
        // is recorded.
        assertEquals(23, count(db, "select count(*) from country"));
        assertEquals(true, count(db, "select count(*) from shortcut") > 0);
        db.close();
        assertNotNull(RechargeDbMigrator.getDbVersion(a));
    }

    @Test
    public void migrateUpgradesAVersionOneDatabaseThroughEveryStep() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        // Builds the version 1 schema by hand: a system table holding version 1, a currency table
        // and the old request columns.
        SQLiteDatabase db = a.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
        db.execSQL("create table system (version text, crash text)");
        db.execSQL("insert into system (version) values ('1')");
        db.execSQL("create table currency (currency text, code text)");
        db.execSQL("create table request (reqId text primary key, country text, phone text, money float,"
                + " currency text, rate float, createTime integer, status integer, retryTimes integer,"
                + " retryTime integer, reFundTimes integer, reFundTime integer)");
        // The old row names its country and currency as text and has no way, operator,
        // invoiceVersion or isHide columns.
        db.execSQL("insert into request values ('6301', '刚果金', '841234567', 10, '美元', 6.5, 0, 5, 0, 0, 0, 0)");
        db.close();
        AppUtils.initApp(a);
        db = a.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
        try (Cursor c = db.rawQuery("select country, currency, way, operator, invoiceVersion, isHide from request", null)) {
            c.moveToNext();
            // Migration turns the country name into 630 and the currency name into USD, fills way
            // with alipay, sets the operator from the number, and sets invoiceVersion to 1 and
            // isHide to 0.
            assertEquals("630", c.getString(0));
            assertEquals("USD", c.getString(1));
            assertEquals("alipay", c.getString(2));
            assertEquals("Orange", c.getString(3));
            assertEquals(1, c.getInt(4));
            assertEquals(0, c.getInt(5));
        }
        assertEquals(23, count(db, "select count(*) from country"));
        db.close();
        // After every step, the recorded version is 7.5430.
        assertEquals("7.5430", RechargeDbMigrator.getDbVersion(a));
    }

    @Test
    public void migrateDoesNotCrashWhenTheDatabaseCannotOpen() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        // A directory at the database path makes opening it fail, yet initApp must return normally
        // and leave no version.
        assertTrue(a.getDatabasePath("recharge.db").mkdirs());
        AppUtils.initApp(a);
        assertNull(RechargeDbMigrator.getDbVersion(a));
    }

    @Test
    public void desRoundTripAndWrongKey() throws Exception {
        String hex = DesCipher.encryptToHex("t=getRate&version=7.5430&".getBytes("UTF-8"), "1a2b3c4d");
        assertEquals("t=getRate&version=7.5430&", new String(DesCipher.decryptHex(hex, "1a2b3c4d"), "UTF-8"));
        // Decrypting with a different key yields null.
        assertNull(DesCipher.decryptHex(hex, "00000000"));
    }

    @Test
    public void decimalRules() {
        // multiply rounds to two places with halves going up (1.005 to 1.01), divide keeps two
        // places (1/3 to 0.33), and add drops the needless scale, giving 3.
        assertEquals("1.01", DecimalMath.multiply("1.005", "1"));
        assertEquals("0.33", DecimalMath.divide("1", "3"));
        assertEquals("3", DecimalMath.add("1", "2"));
        // floorToScale and ceilToScale round down and up at the given scale: 1.29 becomes 1.2 and
        // 1.21 becomes 1.3.
        assertEquals("1.2", DecimalMath.floorToScale("1.29", 1));
        assertEquals("1.3", DecimalMath.ceilToScale("1.21", 1));
    }

    @Test
    public void failedMessageIsNullOnSuccess() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        // An answer starting with "0," counts as success and gives null; one starting with "e,"
        // gives the text after the comma.
        assertNull(AppUtils.getFailedMessage(null, "0,ok=1&", a));
        assertEquals("验证码错误", AppUtils.getFailedMessage(null, "e,验证码错误", a));
    }
}
