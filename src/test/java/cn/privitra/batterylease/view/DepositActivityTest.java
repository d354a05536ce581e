/*
 * Drives the deposit screen under Robolectric against the stub server in four cases: paying a
 * deposit, tapping before the user has loaded, requesting a refund, and paying a late fee first.
 * Each test taps the single refund button, whose label and enabled state come from the loaded
 * user. It then waits for server-side orders and toasts. The assertions on order(type) tell the
 * orders apart: type 3 is the deposit, 4 the refund request and 6 the late-fee payment.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.service.OrderService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LeaseServer;

public class DepositActivityTest extends AppTestBase {

    /**
     * Waits until the deposit text equals the expected value, so callers know the user reply has
     * been applied before they read the button label.
     */
    private DepositActivity open(String deposit) {
        DepositActivity screen = start(DepositActivity.class);
        await(() -> deposit.equals(text(screen.findViewById(R.id.tv_deposit))));
        return screen;
    }

    private String button(DepositActivity screen) {
        return text(screen.findViewById(R.id.btn_refund));
    }

    private LeaseServer.Order order(int type) {
        // Holds the server's lock while scanning its orders, so a reply thread that changes the
        // map cannot interleave with the stream. Returns the first order of that type, or null.
        synchronized (server) {
            return server.orders.values().stream().filter(o -> o.type == type).findFirst().orElse(null);
        }
    }

    private AlertDialog dialog(String title) {
        // Waits for a dialog to exist and then checks its title, so the wrong dialog fails here
        // rather than later on a missing button.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void theDepositIsPaidThroughTheSheetAndTheScreenRefreshes() {
        LeaseServer.User u = user(1);
        DepositActivity screen = open("0");
        assertEquals("缴纳押金", button(screen));
        screen.findViewById(R.id.btn_refund).performClick();
        // Picks the payment method by its visible text inside the bottom sheet's decor view.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "微信支付").performClick();
        // The deposit order must have its prepay id before pay(0) is called. After that the
        // success toast appears, the button switches to the refund label, and the user holds 299
        // with status 2.
        await(() -> order(3) != null && order(3).prepayId != null);
        pay(0);
        awaitToast("缴纳成功!");
        await(() -> "退押金".equals(button(screen)));
        assertEquals("299", text(screen.findViewById(R.id.tv_deposit)));
        assertEquals(299, u.deposit, 0);
        assertEquals(2, u.status);
    }

    @Test
    public void aTapBeforeTheUserHasLoadedDoesNothing() {
        DepositActivity screen = start(DepositActivity.class);
        awaitToast("用户不存在");
        screen.findViewById(R.id.btn_refund).performClick();
        // No dialog may appear, because no user has loaded.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRefundWaitsForTheBatteryThenIsRequestedAndShownPending() {
        LeaseServer.User u = user(3);
        u.deposit = 299;
        String sn = OrderService.createOrder("" + u.id, "DC1001").toBlocking().first().data.getSn();
        // Starts the rental, so the user has an unfinished order that blocks the refund.
        OrderService.sitePay(sn).toBlocking().first();
        DepositActivity screen = open("299");
        assertEquals("退押金", button(screen));
        screen.findViewById(R.id.btn_refund).performClick();
        awaitToast("您有未完成的订单,请归还电池后退押金!");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Ending the rental lifts the block, so the second tap reaches the confirmation dialog.
        server.endRental(sn, 2, System.currentTimeMillis());
        screen.findViewById(R.id.btn_refund).performClick();
        dialog("退还押金").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("成功");
        assertTrue(screen.isFinishing());
        // The refund order carries the full deposit and the user moves to status 5. Reopening the
        // screen then shows the pending label with the button disabled.
        assertEquals(299, order(4).price, 0);
        assertEquals(5, u.status);

        DepositActivity again = open("299");
        assertEquals("押金退款申请中", button(again));
        assertFalse(again.findViewById(R.id.btn_refund).isEnabled());
    }

    @Test
    public void aLateFeeIsPaidFirstAndACancelledPaymentDropsItsOrder() {
        LeaseServer.User u = user(3);
        u.deposit = 299;
        // With a surcharge of 10 and u.order set, the tap offers to pay the late fee before any
        // refund is considered.
        u.surcharge = 10.0;
        u.order = 1;
        DepositActivity screen = open("299");
        screen.findViewById(R.id.btn_refund).performClick();
        dialog("支付滞纳金").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> order(6) != null && order(6).prepayId != null);
        assertEquals(10, order(6).price, 0);
        // pay(-2) leads to the cancel toast. The fee order is then removed, no refund order
        // exists, and the status stays 3.
        pay(-2);
        awaitToast("取消支付");
        await(() -> order(6) == null);
        assertNull(order(4));
        assertEquals(3, u.status);
    }
}
