/*
 * Tests the payment screen, which is opened with an Order extra. It covers the labels built for
 * each order type, paying a rental from the balance, switching the payment method, and showing
 * where a late fee came from. Rentals are created on the stub server through OrderService, so the
 * screen's requests can find them. Other order types are built from JSON with Gson and never reach
 * the server. The late-fee tests first call lateRental, which leaves the user a 5.0 fee that the
 * next rental displays.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.bean.Order;
import cn.privitra.batterylease.service.OrderService;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LeaseServer;

public class OrderPayActivityTest extends AppTestBase {

    private OrderPayActivity screen;

    /**
     * Creates a rental for this user and device on the server and returns the order as the client
     * parsed it.
     */
    private Order rent(LeaseServer.User u, String mcode) {
        return OrderService.createOrder("" + u.id, mcode).toBlocking().first().data;
    }

    /**
     * Starts the screen with the order in its intent and returns the text of one view, so a test
     * can open the screen and read a value in one step.
     */
    private String open(Order order, int id) {
        screen = start(OrderPayActivity.class, new Intent(app, OrderPayActivity.class).putExtra("order", order));
        return text(screen.findViewById(id));
    }

    private int shown(View view) {
        return view.getVisibility();
    }

    /**
     * Returns the drawable resource the image was created from, so the checkbox state can be
     * compared by resource id.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void payingARentalStartsItAndCloses() {
        LeaseServer.User u = user(3);
        u.balance = 12.5;
        Order order = rent(u, "DC1001");
        // DC1001 rents for 2.0. The balance text only arrives after the user loads, so it is
        // awaited.
        assertEquals("租用金额：2.0", open(order, R.id.tv_price));
        await(() -> text(screen.findViewById(R.id.tv_balance)).equals("12.5元"));
        assertEquals("滞纳金额：0", text(screen.findViewById(R.id.tv_surcharge)));
        assertEquals("上次的滞纳金为0元", text(screen.findViewById(R.id.tv_order)));
        // For a rental, the surcharge line and the warning row stay visible even when the fee is
        // zero.
        assertEquals(View.VISIBLE, shown(screen.findViewById(R.id.tv_surcharge)));
        assertEquals(View.VISIBLE, shown(screen.findViewById(R.id.ll_warn)));
        screen.findViewById(R.id.btn_pay).performClick();
        awaitToast("租用成功");
        assertTrue(screen.isFinishing());
        // Paying moves the server order to status 2 and closes the screen.
        assertEquals(2, server.orders.get(order.getSn()).status);
    }

    @Test
    public void anOrderAlreadyStartedIsRefused() {
        Order order = rent(user(3), "DC1001");
        // The server order is marked as already started, so paying is refused and the screen stays
        // open.
        server.orders.get(order.getSn()).status = 2;
        open(order, R.id.btn_pay);
        screen.findViewById(R.id.btn_pay).performClick();
        awaitToast("租用失败 ");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theTextsFollowTheOrderType() {
        String[] labels = {"充值金额：", "押金金额：", "滞纳金金额："};
        int[] types = {2, 3, 6};
        for (int i = 0; i < types.length; i++) {
            // These types are built locally with price 9.5. Each shows its own label before the
            // price, and the two rental-only views are gone.
            Order order = new Gson().fromJson("{\"sn\":\"BL1\",\"type\":" + types[i] + ",\"price\":9.5}", Order.class);
            assertEquals(labels[i] + "9.5", open(order, R.id.tv_price));
            assertEquals(View.GONE, shown(screen.findViewById(R.id.tv_surcharge)));
            assertEquals(View.GONE, shown(screen.findViewById(R.id.ll_warn)));
        }
    }

    @Test
    public void thePayMethodRowsSwitchTheChecks() {
        open(rent(user(3), "DC1001"), R.id.tv_sn);
        // Tapping one payment row checks its box and clears the other, so only one method is
        // selected at a time.
        screen.findViewById(R.id.rl_sss).performClick();
        assertEquals(R.drawable.ic_check_box_outline, icon(R.id.iv_yue_s));
        assertEquals(R.drawable.ic_check_box, icon(R.id.iv_wxpay_s));
        screen.findViewById(R.id.rl_yyy).performClick();
        assertEquals(R.drawable.ic_check_box, icon(R.id.iv_yue_s));
        assertEquals(R.drawable.ic_check_box_outline, icon(R.id.iv_wxpay_s));
    }

    /** A rental returned a minute past a day, which owes a late fee; returns its start time. */
    private long lateRental(LeaseServer.User u) {
        // Paying at the site starts the rental and sets startTime. Ending it 1441 minutes later is
        // one day and one minute, the shortest stay that owes the 5.0 fee, as the 1440 and 1441
        // cases in the orders list test show.
        Order late = rent(u, "DC1001");
        OrderService.sitePay(late.getSn()).toBlocking().first();
        long start = server.orders.get(late.getSn()).startTime;
        server.endRental(late.getSn(), 2, start + 1441 * 60000L);
        return start;
    }

    @Test
    public void aLateFeeShowsItsSourceOrder() {
        LeaseServer.User u = user(3);
        long start = lateRental(u);
        open(rent(u, "DC1002"), R.id.tv_order);
        // The fee text only appears once the source order has been found.
        await(() -> text(screen.findViewById(R.id.tv_surcharge)).equals("滞纳金额：5.0"));
        assertEquals("上次的滞纳金为5.0元，此订单会一同支付，查看滞纳金来源", text(screen.findViewById(R.id.tv_order)));
        // Tapping the notice shows a dialog with the late rental's start and end sites and times.
        // The times are formatted with the same pattern as the expected strings below.
        screen.findViewById(R.id.tv_order).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The pattern has two spaces between the date and the time, and the dialog must use
        // exactly this layout.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        assertEquals("西湖文化广场站", text(dialog.findViewById(R.id.start_site)));
        assertEquals("武林广场站", text(dialog.findViewById(R.id.end_site)));
        assertEquals(sdf.format(new Date(start)), text(dialog.findViewById(R.id.start_time)));
        assertEquals(sdf.format(new Date(start + 1441 * 60000L)), text(dialog.findViewById(R.id.end_time)));
    }

    @Test
    public void leavingBeforeTheSourceOrderArrivesOpensNoDialog() throws Exception {
        LeaseServer.User u = user(3);
        lateRental(u);
        // Builds the activity through a controller, so the test can drive its lifecycle by hand.
        ActivityController<OrderPayActivity> controller = Robolectric.buildActivity(OrderPayActivity.class,
                new Intent(app, OrderPayActivity.class).putExtra("order", rent(u, "DC1002"))).setup();
        await(() -> text(controller.get().findViewById(R.id.tv_surcharge)).equals("滞纳金额：5.0"));
        controller.get().findViewById(R.id.tv_order).performClick();
        // The screen is destroyed right after the tap, while the source-order request may still be
        // pending.
        controller.pause().stop().destroy();
        // Fifty short sleeps, each followed by an idle, give the reply about half a second to
        // arrive. Even then, no dialog may be shown for the destroyed screen.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
    }
}
