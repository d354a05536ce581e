/*
 * Checks the registration form against the in-process lease server: the code button, both ID-card
 * uploads, the agreement link, cancel, and the order of the submit checks. The server's stored
 * codes, files and users confirm what the app sent, and the code typed into the form is read back
 * with lastCode.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistActivityTest extends AppTestBase {

    @Test
    public void theCodeButtonCountsDownOnlyForAValidPhone() {
        RegistActivity screen = start(RegistActivity.class);
        EditText mobile = (EditText) screen.findViewById(R.id.et_mobile);
        // Ten digits is the invalid case here; only a valid number disables the button for the
        // countdown.
        mobile.setText("1380000000");
        screen.findViewById(R.id.btn_code).performClick();
        assertEquals("手机号有误", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btn_code).isEnabled());
        mobile.setText(MOBILE);
        screen.findViewById(R.id.btn_code).performClick();
        await(() -> !screen.findViewById(R.id.btn_code).isEnabled());
        awaitToast("验证码已发送");
        // LeaseServer.sendCode keeps the latest four-digit code for each mobile.
        assertNotNull(server.lastCode(MOBILE));
    }

    @Test
    public void theIdCardIsUploadedAndAValidFormMakesTheAccountWithIt() throws Exception {
        RegistActivity screen = start(RegistActivity.class);
        byte[] front = pick(screen, R.id.iv_front);
        awaitToast("上传成功");
        // LeaseServer numbers files from 1 in upload order, so the front picture is file 1.
        await(() -> server.files.size() == 1);
        assertArrayEquals(front, server.files.get(1));
        // Clears the front upload's toast, so the next wait can only be met by the back upload.
        ShadowToast.reset();
        pick(screen, R.id.iv_back);
        await(() -> server.files.size() == 2);
        awaitToast("上传成功");
        ((EditText) screen.findViewById(R.id.et_name)).setText("张三");
        ((EditText) screen.findViewById(R.id.et_mobile)).setText(MOBILE);
        ((EditText) screen.findViewById(R.id.et_idcard)).setText("330100199001011234");
        screen.findViewById(R.id.btn_code).performClick();
        await(() -> server.lastCode(MOBILE) != null);
        ((EditText) screen.findViewById(R.id.et_code)).setText(server.lastCode(MOBILE));
        screen.findViewById(R.id.cb_protocol).performClick();
        screen.findViewById(R.id.btn_regist).performClick();
        awaitToast("注册成功");
        assertTrue(screen.isFinishing());
        // The default 0 matches no server user, because LeaseServer's user ids start at 1.
        int id = (Integer) SharedPreferencesUtil.getData(app, "userid", 0);
        assertEquals("张三", server.users.get(id).username);
        assertEquals("330100199001011234", server.users.get(id).cardno);
    }

    @Test
    public void aFailedUploadClosesItsDialogAndSaysSo() throws Exception {
        RegistActivity screen = start(RegistActivity.class);
        networkDown();
        // Each picker is tried in turn, and toasts are cleared before each one so the wait matches
        // that picker's failure.
        for (int view : new int[] {R.id.iv_front, R.id.iv_back}) {
            ShadowToast.reset();
            pick(screen, view);
            awaitToast("上传失败");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void cancelClosesTheForm() {
        RegistActivity screen = start(RegistActivity.class);
        screen.findViewById(R.id.btn_cancle).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theProtocolLinkOpensTheAgreement() {
        RegistActivity screen = start(RegistActivity.class);
        TextView link = (TextView) screen.findViewById(R.id.tv_protocol);
        Spanned text = (Spanned) link.getText();
        // Fires the first clickable span in the agreement text, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals(ProtocolActivity.class.getName(), next(screen));
    }

    @Test
    public void submitChecksNamePhoneCodeIdCardAndAgreementInThatOrder() {
        RegistActivity screen = start(RegistActivity.class);
        // Row i holds the expected toast and the text typed into fields[i] before the i-th submit.
        // fields[0] is 0, so the first submit sees an empty form. Each value clears one check, so
        // each toast also shows that the checks before it passed.
        String[][] steps = {
                {"姓名不能为空", null}, {"手机号不正确", "张三"}, {"编码不能为空", MOBILE},
                {"身份证不能为空", "1234"}, {"请查看并勾选协议后注册", "330100199001011234"}};
        int[] fields = {0, R.id.et_name, R.id.et_mobile, R.id.et_code, R.id.et_idcard};
        for (int i = 0; i < steps.length; i++) {
            if (fields[i] != 0) {
                ((EditText) screen.findViewById(fields[i])).setText(steps[i][1]);
            }
            screen.findViewById(R.id.btn_regist).performClick();
            assertEquals(steps[i][0], ShadowToast.getTextOfLatestToast());
        }
        screen.findViewById(R.id.cb_protocol).performClick();
        screen.findViewById(R.id.btn_regist).performClick();
        // With every check on the device passed, the server's answer decides. 验证码错误 is
        // LeaseServer's refusal when a code differs from the last one sent to that mobile, and the
        // form stays open.
        awaitToast("验证码错误");
        assertFalse(screen.isFinishing());
    }
}
