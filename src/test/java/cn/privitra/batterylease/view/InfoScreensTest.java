/*
 * Opens each static text screen and the user info screen, checks the text they show, and leaves
 * each one through its toolbar back button. The user info test only saves profile entries in
 * shared preferences and sets up no server user, so the values shown can only come from those
 * saved entries.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageButton;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import org.junit.Test;

public class InfoScreensTest extends AppTestBase {

    /**
     * Clicks every ImageButton child of the toolbar, which reaches the navigation icon without
     * knowing its id. It then requires the screen to be finishing.
     */
    private static void back(Activity screen) {
        ViewGroup bar = screen.findViewById(R.id.activity_main_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void textScreensShowTheirTitleAndTextAndGoBack() {
        // Each row holds the screen class, its title string and its body string. The casts in the
        // loop rely on this order.
        Object[][] screens = {{AboutActivity.class, R.string.title_about, R.string.text_about},
                {ExplanationActivity.class, R.string.title_explanation, R.string.text_explanation},
                {HelpActivity.class, R.string.title_help, R.string.text_help},
                {ProtocolActivity.class, R.string.title_protocol, R.string.text_protocol}};
        for (Object[] s : screens) {
            Activity screen = start((Class<? extends Activity>) s[0]);
            assertEquals(app.getString((Integer) s[1]), text(screen.findViewById(R.id.tv_title)));
            assertEquals(app.getString((Integer) s[2]), text(screen.findViewById(R.id.tv_content)));
            back(screen);
        }
    }

    @Test
    public void userInfoShowsTheStoredUser() {
        SharedPreferencesUtil.saveData(app, "username", "张三");
        SharedPreferencesUtil.saveData(app, "mobile", MOBILE);
        SharedPreferencesUtil.saveData(app, "cardno", "330100199001011234");
        UserInfoActivity screen = start(UserInfoActivity.class);
        assertEquals("张三", text(screen.findViewById(R.id.tv_username)));
        assertEquals(MOBILE, text(screen.findViewById(R.id.tv_mobile)));
        assertEquals("330100199001011234", text(screen.findViewById(R.id.tv_cardno)));
        back(screen);
    }
}
