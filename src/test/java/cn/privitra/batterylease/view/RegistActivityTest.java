package cn.privitra.batterylease.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import cn.privitra.batterylease.Jobs;
import cn.privitra.batterylease.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegistActivityTest extends Jobs {

    @Test
    public void theIdCardFrontAndBackAreChosenAndUploaded() throws Exception {
        RegistActivity screen = start(RegistActivity.class);
        byte[] front = pick(screen, R.id.iv_front);
        awaitToast("上传成功");
        await(() -> server.files.size() == 1);
        assertArrayEquals(front, server.files.get(1));
        pick(screen, R.id.iv_back);
        await(() -> server.files.size() == 2);
    }

    @Test
    public void theCodeButtonCountsDownOnlyForAValidPhone() {
        RegistActivity screen = start(RegistActivity.class);
        EditText mobile = (EditText) screen.findViewById(R.id.et_mobile);
        mobile.setText("1380000000");
        screen.findViewById(R.id.btn_code).performClick();
        assertEquals("手机号有误", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btn_code).isEnabled());
        mobile.setText(MOBILE);
        screen.findViewById(R.id.btn_code).performClick();
        await(() -> !screen.findViewById(R.id.btn_code).isEnabled());
    }

    @Test
    public void theProtocolLinkOpensTheAgreement() {
        RegistActivity screen = start(RegistActivity.class);
        TextView link = (TextView) screen.findViewById(R.id.tv_protocol);
        Spanned text = (Spanned) link.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals(ProtocolActivity.class.getName(), next(screen));
    }

    @Test
    public void submitChecksNamePhoneCodeIdCardAndAgreementInThatOrder() {
        RegistActivity screen = start(RegistActivity.class);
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
        ShadowToast.reset();
        screen.findViewById(R.id.cb_protocol).performClick();
        screen.findViewById(R.id.btn_regist).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
