/*
 * Checks the wallet screen's balance, deposit label and links, and a deposit paid from it, against
 * the in-process lease server.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import org.junit.Test;

import stubserver.LeaseServer;

public class WalletActivityTest extends AppTestBase {

    /**
     * Locks the server because its handler threads change orders; returns null until an order
     * exists.
     */
    private LeaseServer.Order order() {
        synchronized (server) {
            return server.orders.isEmpty() ? null : server.orders.values().iterator().next();
        }
    }

    @Test
    public void showsTheWalletAndPaysTheDeposit() {
        LeaseServer.User u = user(1);
        u.balance = 50;
        u.username = "张三";
        WalletActivity screen = start(WalletActivity.class);
        View deposit = screen.findViewById(R.id.tv_deposit);
        // The deposit label follows the server user: 缴纳押金 with no deposit, 已交押金 once paid, and
        // 押金退款申请中 at status 5.
        await(() -> "缴纳押金".equals(text(deposit)));
        assertEquals("50", text(screen.findViewById(R.id.tv_balance)));
        assertEquals("张三", SharedPreferencesUtil.getData(app, "username", ""));
        screen.findViewById(R.id.btn_recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), next(screen));
        screen.findViewById(R.id.rl_deposit).performClick();
        assertEquals(DepositActivity.class.getName(), next(screen));

        deposit.performClick();
        await(() -> order() != null && order().prepayId != null);
        assertEquals(3, order().type);
        pay(0);
        awaitToast("缴纳成功，开始认证");
        // payFinish on the type-3 order runs depositPaid. With no card number, that gives status
        // 2, with the amount taken from settings.deposit.
        assertEquals(299, u.deposit, 0);
        assertEquals(2, u.status);
        await(() -> "已交押金".equals(text(deposit)));
    }

    @Test
    public void aPaidDepositShowsItsStateAndIsNotOrderedAgain() {
        LeaseServer.User u = user(3);
        u.deposit = 299;
        WalletActivity screen = start(WalletActivity.class);
        await(() -> "已交押金".equals(text(screen.findViewById(R.id.tv_deposit))));
        screen.findViewById(R.id.tv_deposit).performClick();
        // The toast matches createDeposit's refusal for a deposit above zero.
        awaitToast("押金已缴纳");
        assertTrue(server.orders.isEmpty());
        // Status 5 is what preRefund sets on the server.
        u.status = 5;
        WalletActivity again = start(WalletActivity.class);
        await(() -> "押金退款申请中".equals(text(again.findViewById(R.id.tv_deposit))));
    }
}
