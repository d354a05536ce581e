/*
 * Runs the recharge screen against the in-process lease server. A helper brings a verified user to
 * an unpaid recharge order, and each test then feeds in a payment result and checks the toast, the
 * screen, the order and the balance.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.LeaseServer;

public class RechargeActivityTest extends AppTestBase {

    private LeaseServer.User user;
    private RechargeActivity screen;

    /**
     * Starts from a balance of 10 and returns the first stored order. The prepayId wait matters
     * because LeaseServer sets that field only in prePay, a call made after the order is created.
     */
    private LeaseServer.Order recharge(String amount) {
        user = user(3);
        user.balance = 10;
        screen = start(RechargeActivity.class);
        await(() -> text(screen.findViewById(R.id.tv_balance)).equals("我的余额：10元"));
        ((EditText) screen.findViewById(R.id.et_yuan)).setText(amount);
        screen.findViewById(R.id.btn_pay).performClick();
        await(() -> !server.orders.isEmpty() && server.orders.values().iterator().next().prepayId != null);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return server.orders.values().iterator().next();
    }

    @Test
    public void aPaidRechargeOrderGrowsTheBalanceAndClosesTheScreen() {
        LeaseServer.Order order = recharge("50");
        assertEquals(2, order.type);
        assertEquals(50.0, order.price, 0);
        pay(0);
        awaitToast("支付成功");
        assertTrue(screen.isFinishing());
        assertEquals(2, order.status);
        // LeaseServer's payFinish adds a type-2 order's price to the balance and marks the order
        // paid: 10 + 50 = 60.
        assertEquals(60.0, user.balance, 0);
    }

    @Test
    public void aFailedOrCancelledPaymentOnlyTellsTheUser() {
        LeaseServer.Order order = recharge("50");
        pay(-1);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        pay(-2);
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Only payFinish raises the balance, and it would also set status 2, so status 1 and a
        // balance of 10 show that no recharge was booked.
        assertEquals(1, order.status);
        assertEquals(10.0, user.balance, 0);
    }

    @Test
    public void anEmptyAmountIsRefusedAndTheServerRefusesZero() {
        user(3);
        screen = start(RechargeActivity.class);
        screen.findViewById(R.id.btn_pay).performClick();
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_yuan)).setText("0");
        screen.findViewById(R.id.btn_pay).performClick();
        // Zero gets past the screen's empty check, so the server's createRecharge refuses it as
        // not above 0 and stores no order.
        awaitToast("充值金额错误");
        assertTrue(server.orders.isEmpty());
    }
}
