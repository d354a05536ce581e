/*
 * Tests the order history screen and its adapter. It covers the rows listed for a user, pull to
 * refresh, a failing refresh, and how each row's price text and button follow the order's type,
 * status and times. Screen tests create orders through OrderService and wait until the adapter
 * count and the attached rows both reach the expected number. Adapter tests skip the network
 * entirely: they bind one Gson-built order straight into a ViewHolder and use the open screen only
 * as context and parent. The id stored under "surorder" in shared preferences decides whether a
 * row's late fee shows as unpaid.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.adapter.OrdersAdapter;
import cn.privitra.batterylease.bean.Order;
import cn.privitra.batterylease.service.OrderService;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.LeaseServer;

public class OrdersActivityTest extends AppTestBase {

    private OrdersActivity screen;
    private RecyclerView list;

    /**
     * Waits on both the adapter count and the attached children, because items can exist before
     * the RecyclerView has laid out their rows.
     */
    private void open(int rows) {
        screen = start(OrdersActivity.class);
        list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    /**
     * Every test order gets id 7, price 2.0 and both sites, and the caller adds the type, status
     * and times. The holder is created with the list as its parent, the same way the RecyclerView
     * would create it.
     */
    private OrdersAdapter.ViewHolder bind(String json) {
        Order o = new Gson().fromJson("{\"id\":7,\"price\":2.0,\"siteStart\":1,\"siteEnd\":2," + json + "}", Order.class);
        OrdersAdapter adapter = new OrdersAdapter(screen, Collections.singletonList(o));
        OrdersAdapter.ViewHolder vh = (OrdersAdapter.ViewHolder) adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(vh, 0);
        return vh;
    }

    @Test
    public void theHistoryListsTheOrdersAndAnUnpaidOneOpensItsPayScreen() {
        LeaseServer.User u = user(3);
        String late = OrderService.createOrder("" + u.id, "DC1001").toBlocking().first().data.getSn();
        OrderService.sitePay(late).toBlocking().first();
        // Ending the rental after 2881 minutes, two days and one minute, gives a 10.0 fee that
        // stays unpaid.
        server.endRental(late, 2, server.orders.get(late).startTime + 2881 * 60000L);
        Order recharge = OrderService.createRechargeOrder("" + u.id, "50").toBlocking().first().data;
        OrderService.createOrder("" + u.id, "DC1002").toBlocking().first();
        open(3);
        // Loading the list saves the late rental's id as the unpaid-fee order.
        assertEquals(server.orders.get(late).id, SharedPreferencesUtil.getData(app, "surorder", 0));
        assertEquals("余额充值", text(list.getChildAt(0).findViewById(R.id.tv_trip)));
        assertTrue(text(list.getChildAt(1).findViewById(R.id.tv_price)).endsWith("滞纳金 10.0(未支付)"));
        assertNotNull(list.getChildAt(2).findViewById(R.id.tv_protxt));
        Button pay = (Button) list.getChildAt(0).findViewById(R.id.btn_pay);
        // The unpaid recharge keeps an enabled button. Tapping it opens the pay screen with that
        // order and finishes this screen.
        assertEquals("未支付", text(pay));
        assertTrue(pay.isEnabled());
        pay.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderPayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(recharge.getSn(), ((Order) opened.getSerializableExtra("order")).getSn());
        assertTrue(screen.isFinishing());
    }

    private void pull() throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field named mListener. Reading it by
        // reflection lets the test call onRefresh the way a pull gesture would. If the support
        // library names that field differently, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    @Test
    public void pullToRefreshShowsANewOrder() throws Exception {
        LeaseServer.User u = user(3);
        OrderService.createRechargeOrder("" + u.id, "50").toBlocking().first();
        open(2);
        // The deposit order is created after the first load, so it only appears, at the top, once
        // the refresh has run.
        OrderService.createDepositOrder("" + u.id).toBlocking().first();
        pull();
        await(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        assertEquals("缴纳押金", text(list.getChildAt(0).findViewById(R.id.tv_trip)));
    }

    @Test
    public void aScrollWhileARefreshRunsBindsNoOrderThatIsGone() throws Exception {
        LeaseServer.User u = user(3);
        // Twelve recharge orders are created here, and the loaded list reports thirteen items.
        for (int i = 0; i < 12; i++) {
            OrderService.createRechargeOrder("" + u.id, "50").toBlocking().first();
        }
        screen = start(OrdersActivity.class);
        list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 13 && list.getChildCount() > 0);
        pull();
        // one main-thread task at a time, up to the one that empties the list for the new answer
        for (int i = 0; list.getAdapter().getItemCount() != 1; i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // While the list still holds a single item, scrolling makes the RecyclerView bind rows
        // before the new answer is applied. The test then waits for the count to return to 13.
        list.scrollBy(0, 300);
        await(() -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void aFailedUserLoadStopsTheSpinnerAndSaysWhy() throws Exception {
        // With no user set up, the list shows one row and a toast reports the missing user.
        open(1);
        awaitToast("用户不存在");
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout);
        // Clearing the toasts means the next await sees only the refresh's own toast. The spinner
        // is set to refreshing first, so the test can see the failure turn it off.
        ShadowToast.reset();
        spinner.setRefreshing(true);
        pull();
        awaitToast("用户不存在");
        assertFalse(spinner.isRefreshing());
        // Repeats the same check with the request failing at the network level.
        networkDown();
        spinner.setRefreshing(true);
        pull();
        awaitToast("网络错误");
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void theLateFeeIsFivePerStartedDayAfterTheFirst() {
        open(1);
        // The fee is 5 for each started day after the first. 1440 minutes is exactly one day and
        // owes 0.0. Both 1441 and 2880 start a second day and owe 5.0. 2881 starts a third day and
        // owes 10.0.
        int[] minutes = {1440, 1441, 2880, 2881};
        String[] fees = {"(已支付)  滞纳金 0.0", ",(已支付) 滞纳金 5.0(已支付)", ",(已支付) 滞纳金 5.0(已支付)",
                ",(已支付) 滞纳金 10.0(已支付)"};
        for (int i = 0; i < minutes.length; i++) {
            assertEquals("金额 2.0" + fees[i], bind("\"type\":1,\"status\":3,\"startTime\":0,\"endTime\":"
                    + minutes[i] * 60000L).tvPrice.getText().toString());
        }
        // Marking id 7 as the unpaid-fee order switches its fee text to unpaid and colours that
        // part with a span.
        SharedPreferencesUtil.saveData(app, "surorder", 7);
        Spanned unpaid = (Spanned) bind("\"type\":1,\"status\":3,\"startTime\":0,\"endTime\":" + 1441 * 60000L).tvPrice.getText();
        assertTrue(unpaid.toString().endsWith("滞纳金 5.0(未支付)"));
        ForegroundColorSpan red = unpaid.getSpans(0, unpaid.length(), ForegroundColorSpan.class)[0];
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, red.getForegroundColor());
    }

    @Test
    public void anUnpaidRentalInARecycledRowShowsItsOwnAmount() {
        open(1);
        // The holder is first bound to a finished recharge, then reused for a rental with status
        // 1. The shown price must come only from the second order.
        OrdersAdapter.ViewHolder vh = bind("\"type\":2,\"status\":2");
        Order rental = new Gson().fromJson("{\"id\":8,\"price\":3.5,\"type\":1,\"status\":1,\"siteStart\":1}", Order.class);
        new OrdersAdapter(screen, Collections.singletonList(rental)).onBindViewHolder(vh, 0);
        assertEquals("金额 3.5", text(vh.tvPrice));
    }

    @Test
    public void rowsShowTheStatePerTypeAndStatus() {
        open(1);
        // Each row holds the type, the status and the expected button text. In every one of these
        // cases the button must also be disabled.
        String[][] rows = {{"1", "2", "租用中"}, {"2", "2", "已完成"}, {"3", "2", "已缴纳"},
                {"4", "1", "审核中"}, {"4", "2", "已退还"}, {"6", "2", "已支付"}};
        for (String[] row : rows) {
            Button pay = bind("\"type\":" + row[0] + ",\"status\":" + row[1]).btnPay;
            assertEquals(row[2], text(pay));
            assertFalse(pay.isEnabled());
        }
    }
}
