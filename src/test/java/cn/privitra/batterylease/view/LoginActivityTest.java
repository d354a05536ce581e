/*
 * Exercises the login screen: requesting a code, the resend countdown, the mobile number check,
 * empty fields, a wrong code, and the link to registration. Each test starts through type, which
 * opens a fresh screen, stores it in the screen field and fills both inputs. A successful login is
 * checked on the server, where the user is created, and in shared preferences, where the id,
 * mobile and status are saved.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity screen;

    /**
     * Starts a new screen on every call and fills the mobile and code fields. Tests may overwrite
     * these fields later, before clicking.
     */
    private void type(String mobile, String code) {
        screen = start(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) screen.findViewById(R.id.et_code)).setText(code);
    }

    @Test
    public void aCodeThenLoginStoresTheUser() {
        type(MOBILE, "");
        Button code = (Button) screen.findViewById(R.id.btn_code);
        code.performClick();
        awaitToast("验证码已发送");
        // While the countdown runs, the button is disabled and its text ends with the seconds
        // suffix.
        assertFalse(code.isEnabled());
        assertTrue(code.getText().toString().endsWith("秒"));

        ((EditText) screen.findViewById(R.id.et_code)).setText(server.lastCode(MOBILE));
        // The code field now holds the code the stub server last issued for this number, so this
        // login must succeed and close the screen.
        screen.findViewById(R.id.btn_login).performClick();
        awaitToast("登录成功");
        assertTrue(screen.isFinishing());
        // The saved id is used to look up the server user, which ties the preferences to the
        // account that was created. A fresh login saves status 1.
        int id = (Integer) SharedPreferencesUtil.getData(app, "userid", 0);
        assertEquals(MOBILE, server.users.get(id).mobile);
        assertEquals(MOBILE, SharedPreferencesUtil.getData(app, "mobile", ""));
        assertEquals(1, SharedPreferencesUtil.getData(app, "status", 0));
    }

    @Test
    public void theCodeButtonIsUsableAgainAfterSixtySeconds() {
        type(MOBILE, "");
        Button code = (Button) screen.findViewById(R.id.btn_code);
        code.performClick();
        awaitToast("验证码已发送");
        // Idling the main looper through 61 seconds of simulated time runs the whole countdown.
        // Afterwards the button is enabled again and shows its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(code.isEnabled());
        assertEquals("获取验证码", code.getText().toString());
    }

    @Test
    public void aNumberOutsideThePhonePatternGetsNoCode() {
        // This number fails the app's mobile check. The error toast appears during the click, the
        // server never issues a code, and the button stays enabled.
        type("14612345678", "");
        screen.findViewById(R.id.btn_code).performClick();
        assertEquals(screen.getString(R.string.label_error_mobile), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCode("14612345678"));
        assertTrue(screen.findViewById(R.id.btn_code).isEnabled());
    }

    @Test
    public void emptyFieldsAreReported() {
        type("", "1234");
        screen.findViewById(R.id.btn_login).performClick();
        // An empty mobile is reported first. With the mobile filled and the code empty, the code
        // message follows. Neither attempt creates a server user.
        assertEquals(screen.getString(R.string.label_mobile), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_mobile)).setText(MOBILE);
        ((EditText) screen.findViewById(R.id.et_code)).setText("");
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(screen.getString(R.string.label_code), ShadowToast.getTextOfLatestToast());
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void aWrongCodeIsReportedAndNothingIsStored() {
        type(MOBILE, "");
        screen.findViewById(R.id.btn_code).performClick();
        awaitToast("验证码已发送");
        // Picks whichever of two values differs from the issued code, so the typed code can never
        // match by chance.
        String wrong = server.lastCode(MOBILE).equals("0000") ? "0001" : "0000";
        ((EditText) screen.findViewById(R.id.et_code)).setText(wrong);
        screen.findViewById(R.id.btn_login).performClick();
        awaitToast("验证码错误");
        assertFalse(screen.isFinishing());
        // A failed login leaves the screen open and stores no user id, so the default 0 comes
        // back.
        assertEquals(0, SharedPreferencesUtil.getData(app, "userid", 0));
    }

    @Test
    public void registerOpensTheRegisterForm() {
        type("", "");
        screen.findViewById(R.id.tv_reg).performClick();
        assertEquals(RegistActivity.class.getName(), next(screen));
    }
}
