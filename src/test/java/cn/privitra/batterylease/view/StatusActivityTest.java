/*
 * Checks the status screen, which takes a user through the deposit and identity steps according to
 * the status LeaseServer reports. Helpers open the screen at the identity step, press submit,
 * upload one ID picture and pay a deposit order. The tests then check panels, step icons, toasts
 * and the server user's fields.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.LeaseServer;

public class StatusActivityTest extends AppTestBase {

    private StatusActivity open() {
        StatusActivity screen = start(StatusActivity.class);
        await(() -> "身份认证".equals(text(screen.findViewById(R.id.tv_title))));
        return screen;
    }

    /**
     * The toast is read with no wait, so this helper only suits checks that are answered on the
     * device.
     */
    private void submit(StatusActivity screen, String toast) {
        screen.findViewById(R.id.btn_authen).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void upload(StatusActivity screen, int view, int files) throws Exception {
        ShadowToast.reset();
        pick(screen, view);
        awaitToast("上传成功");
        assertEquals(files, server.files.size());
    }

    private void payDeposit(StatusActivity screen, String toast) {
        screen.findViewById(R.id.btn_mortgage).performClick();
        await(() -> {
            // Holds the lock that LeaseServer's handlers use, and waits for an unpaid deposit
            // order (type 3) that prePay has given a prepay id before paying.
            synchronized (server) {
                return server.orders.values().stream().anyMatch(o -> o.type == 3 && o.status == 1 && o.prepayId != null);
            }
        });
        pay(0);
        awaitToast(toast);
    }

    @Test
    public void theServerStatusPicksTheStep() {
        user(3);
        // No text changes for a verified user, so the test lets 500 ms pass for the status reply
        // before checking.
        long until = System.currentTimeMillis() + 500;
        StatusActivity verified = start(StatusActivity.class);
        await(() -> System.currentTimeMillis() > until);
        assertEquals("缴纳押金", text(verified.findViewById(R.id.tv_title)));
        assertEquals(View.GONE, verified.findViewById(R.id.rl_authen).getVisibility());

        user(1);
        StatusActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_mortgage).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_authen).getVisibility());
        ViewGroup steps = (ViewGroup) screen.findViewById(R.id.hsv_step_view);
        String[] names = {"注册", "认证", "租用"};
        int[] icons = {R.drawable.complted, R.drawable.default_icon, R.drawable.attention};
        int[] colours = {Color.WHITE, Color.WHITE, screen.getColor(R.color.uncompleted_text_color)};
        for (int i = 0; i < 3; i++) {
            // Steps sit at the even children of the step bar; each holds its icon first and its
            // name second.
            ViewGroup step = (ViewGroup) steps.getChildAt(2 * i);
            assertEquals(names[i], text(step.getChildAt(1)));
            assertEquals(colours[i], ((TextView) step.getChildAt(1)).getCurrentTextColor());
            assertEquals(icons[i], shadowOf(((ImageView) step.getChildAt(0)).getDrawable()).getCreatedFromResId());
        }

        // A status-2 user with a card on file gets no form: the screen closes itself and stores
        // status 3 locally.
        user(2).cardno = "330100199001011234";
        StatusActivity paid = start(StatusActivity.class);
        await(paid::isFinishing);
        assertEquals("认证成功，开始使用。", ShadowToast.getTextOfLatestToast());
        assertEquals(3, SharedPreferencesUtil.getData(app, "status", 0));
    }

    @Test
    public void theIdentityFormIsCheckedInOrderThenSubmitted() throws Exception {
        LeaseServer.User u = user(2);
        StatusActivity screen = open();
        submit(screen, "请输入姓名");
        ((EditText) screen.findViewById(R.id.et_username)).setText("张三");
        submit(screen, "请输入身份证号");
        ((EditText) screen.findViewById(R.id.et_cardno)).setText("330100199001011234");
        // Each submit adds one valid field, so the toasts fix the check order: name, card number,
        // front, back, agreement.
        submit(screen, "请上传身份证正面");
        upload(screen, R.id.iv_front, 1);
        submit(screen, "请上传身份证背面");
        upload(screen, R.id.iv_back, 2);
        submit(screen, "请查看并勾选协议后注册");
        screen.findViewById(R.id.cb_protocol).performClick();
        screen.findViewById(R.id.btn_authen).performClick();
        awaitToast("认证成功，开始使用。");
        assertTrue(screen.isFinishing());
        assertEquals("张三", u.username);
        assertEquals("330100199001011234", u.cardno);
    }

    @Test
    public void aPaidDepositLeadsToIdentityOrWithACardOnFileCloses() {
        LeaseServer.User u = user(1);
        StatusActivity screen = open();
        // payFinish on the deposit order runs depositPaid. With no card on file, that sets status
        // 2, so the identity panel opens and the screen does not close.
        payDeposit(screen, "缴纳成功，开始认证");
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_authen).getVisibility());
        // The deposit order's price, and so the stored deposit, comes from the server's
        // settings.deposit.
        assertEquals(299, u.deposit, 0);
        assertEquals(2, u.status);

        // A zero deposit lets createDeposit accept a second order. With a card on file,
        // depositPaid goes straight to 3 and the screen closes.
        u.status = 1;
        u.deposit = 0;
        u.cardno = "330100199001011234";
        StatusActivity carded = open();
        payDeposit(carded, "缴纳成功，开始使用。");
        assertTrue(carded.isFinishing());
        assertEquals(3, u.status);
    }
}
