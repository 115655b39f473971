/*
 * Tests the pinning screen TopActivity against the stub server: a monthly price and total, a
 * refusal when a service is already pinned as far ahead as allowed, orders created on the server
 * and mirrored in the local topPayment table, and their completion once the server reports them
 * paid, whether through the row's button, the screen's own query after the pay result, or the sync
 * on opening. TopActions.paid marks an order paid on the server, and alipayPaid hands the screen
 * the pay result, so no real payment runs.
 */
package com.syrinia.rechargeapplication.map;

import static com.syrinia.rechargeapplication.map.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.top.TopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import stubs.ServiceServer;
import stubs.TopActions;

/** Pinning a service: price and months, paying with Alipay (unpaid unless the test pays), the order history. */
@RunWith(RobolectricTestRunner.class)
public class TopTest {

    /** Hands the screen the result the Alipay app gives for a paid order, as its pay thread does. */
    static void alipayPaid(TopActivity a) throws Exception {
        Field field = TopActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        // The handler field is private, hence the reflection; the message is handled on the main
        // looper, which the callers' waitFor idles.
        Handler handler = (Handler) field.get(a);
        handler.sendMessage(Message.obtain(handler, 1, Collections.singletonMap("resultStatus", "9000")));
    }

    /**
     * 30 days in seconds, 2,592,000; a one-month pin spans exactly this.
     */
    static final long MONTH = 30 * 86400L;

    @Before
    public void setUp() throws Exception {
        reset();
        // reset() leaves this table alone.
        ServiceServer.store.table("topOrders").clear();
    }

    static TopActivity open(Map<String, String> service) {
        Intent intent = new Intent().putExtra("serviceId", service.get("serviceId"));
        TopActivity a = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
        // Only serviceId is passed, so 30¥ on screen means the price has come back from the
        // server.
        waitFor(() -> ((TextView) a.findViewById(R.id.price)).getText().toString().equals("30¥"));
        return a;
    }

    static View row(TopActivity a, int position) {
        ListView list = a.findViewById(R.id.listView_tops);
        return list.getAdapter().getView(position, null, list);
    }

    /** The status text a row shows, "" when it shows a button instead. */
    static String status(TopActivity a, int position) {
        TextView status = row(a, position).findViewById(R.id.status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Waits for a dialog, shown after the one that was the latest before, with this message. */
    static void waitForNewDialog(Runnable action, String message) {
        // Comparing with the dialog that was latest before the action keeps an older dialog with
        // the same message from ending the wait.
        Object before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> {
            TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return ShadowDialog.getLatestDialog() != before && shown != null && message.equals(shown.getText().toString());
        });
    }

    static String[] order(String orderId) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("recharge.db", 0, null);
        // Reads the local copy of an order: status, pin start and end in seconds, and months.
        try (Cursor c = db.rawQuery("select status,topStartTime,topEndTime,months from topPayment where orderId=?", new String[]{orderId})) {
            c.moveToNext();
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        } finally {
            db.close();
        }
    }

    static String onlyOrderId(Map<String, String> service) {
        for (Map<String, String> o : ServiceServer.store.table("topOrders"))
            if (o.get("serviceId").equals(service.get("serviceId")))
                return o.get("orderId");
        return null;
    }

    @Test
    public void priceMonthsAndTotal() {
        TopActivity a = open(service("t1", "9", "修车", 39.91, 116.4));
        Spinner months = a.findViewById(R.id.month);
        assertEquals(12, months.getCount());
        // Position 2 is three months, so the total is 3 × 30 = 90.
        months.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("90¥", ((TextView) a.findViewById(R.id.total)).getText().toString());

        Map<String, String> full = service("t2", "9", "理发", 39.92, 116.4);
        // An end twelve months ahead is the longest pin: the screen says so on opening and again
        // on pay, and creates no order.
        full.put("topEndTime", "" + (System.currentTimeMillis() / 1000 + 12 * MONTH));
        TopActivity b = Robolectric.buildActivity(TopActivity.class, new Intent().putExtra("serviceId", "t2")).setup().get();
        waitFor(() -> "当前已达到最长最顶时间".equals(dialogMessage()));
        waitForNewDialog(b.findViewById(R.id.alipay)::performClick, "当前已达到最长最顶时间");
        assertEquals(0, ServiceServer.store.table("topOrders").size());
    }

    @Test
    public void payForAPin() {
        Map<String, String> service = service("t3", "9", "修车", 39.91, 116.4);
        TopActivity a = open(service);
        waitForNewDialog(a.findViewById(R.id.alipay)::performClick, "未支付");
        String orderId = onlyOrderId(service);
        // Without a paid result the new order stays unpaid locally and on the server, and the
        // service is not pinned.
        assertEquals("3", order(orderId)[0]);
        assertEquals("1", ServiceServer.store.find("topOrders", "orderId", orderId).get("statusId"));
        assertEquals("0", service.get("isTop"));

        TopActions.paid(orderId);
        // Once the server has it paid, the row's button completes the order, pinned for exactly
        // one month, and the row then shows a status text instead of a button.
        waitForNewDialog(row(a, 0).findViewById(R.id.button)::performClick, "置顶成功");
        String[] row = order(orderId);
        assertEquals("5", row[0]);
        assertEquals(MONTH, Long.parseLong(row[2]) - Long.parseLong(row[1]));
        assertEquals("完成", status(a, 0));

        MapFragment map = startMapTab();
        waitFor(() -> ServiceListAdapter.services.size() == 1);
        View listed = map.serviceList.getAdapter().getView(0, null, map.serviceList);
        assertEquals(View.VISIBLE, listed.findViewById(R.id.topped).getVisibility());
    }

    @Test
    public void orderHistoryRepayQueryAndSync() throws Exception {
        Map<String, String> service = service("t4", "9", "修车", 39.91, 116.4);
        TopActivity a = open(service);
        waitForNewDialog(a.findViewById(R.id.alipay)::performClick, "未支付");
        String unpaid = onlyOrderId(service);
        Button pay = row(a, 0).findViewById(R.id.button);
        assertEquals("支 付", pay.getText().toString());
        // Paying again from the row leaves the order unpaid on the server.
        waitForNewDialog(pay::performClick, "未支付");
        assertEquals("1", ServiceServer.store.find("topOrders", "orderId", unpaid).get("statusId"));

        // paid in Alipay: the screen waits, then asks the server; the row can ask too
        TopActions.paid(unpaid);
        alipayPaid(a);
        // Status 4 follows the pay result, and the row's button turns to query.
        waitFor(() -> "4".equals(order(unpaid)[0]));
        Button query = row(a, 0).findViewById(R.id.button);
        assertEquals("查 询", query.getText().toString());
        waitForNewDialog(query::performClick, "置顶成功");
        assertEquals("5", order(unpaid)[0]);
        // The screen's own delayed query answers too, with a second dialog of the same message.
        waitForNewDialog(() -> { }, "置顶成功");

        // an order paid while the screen was closed is synced when it opens
        waitForNewDialog(a.findViewById(R.id.alipay)::performClick, "未支付");
        // get(1) is the second order, created after the first.
        String later = ServiceServer.store.table("topOrders").get(1).get("orderId");
        TopActions.paid(later);
        a.finish();
        TopActivity b = open(service);
        waitFor(() -> "5".equals(order(later)[0]));
        // Reopening syncs the order paid while closed, so both rows show 完成 and neither shows a
        // button.
        assertEquals("完成完成", status(b, 0) + status(b, 1));
    }
}
