/*
 * Checks the account screen logged in and logged out: which sections show, where each tapped view
 * leads, and that logout blanks the stored login.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UserActivityTest extends AppTestBase {

    private UserActivity screen;

    /**
     * Each route is a view id and the activity class its click must start, or null when it must
     * start none. Classes are compared by name with what next(screen) gives.
     */
    private void opens(Object[][] routes) {
        for (Object[] r : routes) {
            screen.findViewById((Integer) r[0]).performClick();
            assertEquals(r[1] == null ? null : ((Class<?>) r[1]).getName(), next(screen));
        }
    }

    @Test
    public void loggedInShowsTheNameAndOpensEveryScreen() {
        user(3);
        // The name comes from preferences, so it is saved before the screen starts.
        SharedPreferencesUtil.saveData(app, "username", "张三");
        screen = start(UserActivity.class);
        assertEquals("张三", text(screen.findViewById(R.id.tv_username)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_user_service).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_logout).getVisibility());
        opens(new Object[][]{{R.id.tv_about, AboutActivity.class}, {R.id.iv_profile, UserInfoActivity.class},
                {R.id.tv_username, null}, {R.id.rl_wallet, WalletActivity.class},
                {R.id.rl_order, OrdersActivity.class}, {R.id.rl_ex, ExplanationActivity.class},
                {R.id.rl_help, HelpActivity.class}});
    }

    @Test
    public void loggedOutHidesTheServicesAndAsksForLogin() {
        screen = start(UserActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_user_service).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_logout).getVisibility());
        // Logged out, the name leads to login and the picture leads nowhere, the reverse of the
        // logged-in case. Wallet and orders also ask for login.
        opens(new Object[][]{{R.id.tv_username, LoginActivity.class}, {R.id.iv_profile, null},
                {R.id.rl_wallet, LoginActivity.class}, {R.id.rl_order, LoginActivity.class},
                {R.id.tv_about, AboutActivity.class}, {R.id.rl_help, HelpActivity.class}});
    }

    @Test
    public void logoutClearsTheStoredUserAndCloses() {
        user(3);
        SharedPreferencesUtil.saveData(app, "username", "张三");
        screen = start(UserActivity.class);
        screen.findViewById(R.id.btn_logout).performClick();
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Logout stores -1 for userid and status and blanks the name; the "x" default would show
        // if the name were removed instead.
        assertEquals(-1, SharedPreferencesUtil.getData(app, "userid", 0));
        assertEquals(-1, SharedPreferencesUtil.getData(app, "status", 0));
        assertEquals("", SharedPreferencesUtil.getData(app, "username", "x"));
    }
}
