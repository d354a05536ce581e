/*
 * Checks the app's entry screen: that the launcher intent opens ListActivity, which activities
 * have launcher entries, and the first page of devices. It also checks what a tap on a device row
 * does for a logged-in user, a guest, and a user without deposit or identity. Every test goes
 * through launch, which also fills the list field, so rows are read only after at least one child
 * is attached.
 */
package cn.privitra.batterylease.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.R;
import cn.privitra.batterylease.app.BatteryLeaseApplication;
import cn.privitra.batterylease.bean.Order;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.LeaseServer;

public class ListActivityTest extends AppTestBase {

    private RecyclerView list;

    /**
     * Starts the screen with the same intent the system launcher would use, so a change to the
     * manifest's main entry fails here first.
     */
    private ListActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ListActivity.class.getName(), launcher.getComponent().getClassName());
        ListActivity screen = start(ListActivity.class, launcher);
        list = (RecyclerView) screen.findViewById(R.id.rv_list);
        // Rows are attached only after the device reply arrives, so reading children before this
        // point would find an empty list.
        await(() -> list.getChildCount() > 0);
        return screen;
    }

    @Test
    public void startListsTheFirstPageOfTenDevices() throws Exception {
        launch();
        assertTrue(app instanceof BatteryLeaseApplication);
        Intent entries = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        Set<String> launchers = app.getPackageManager().queryIntentActivities(entries, 0).stream()
                .map(entry -> entry.activityInfo.name).collect(Collectors.toSet());
        // Keeps the manifest order of activities and filters it by the launcher set. The result
        // must be exactly these three in this order, so an extra or missing launcher entry fails.
        assertEquals(Arrays.asList(ListActivity.class.getName(), UserActivity.class.getName(),
                StatusActivity.class.getName()),
                Arrays.stream(app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_ACTIVITIES).activities).map(activity -> activity.name)
                        .filter(launchers::contains).collect(Collectors.toList()));
        // The first page holds ten items, and the first row shows the first device with its site.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("电池编号：DC1001", text(list.getChildAt(0).findViewById(R.id.tv_mcode)));
        assertEquals("站点：西湖文化广场站", text(list.getChildAt(0).findViewById(R.id.tv_site)));
    }

    @Test
    public void aTapWhenLoggedInRentsTheDeviceAndOpensItsOrder() {
        LeaseServer.User user = user(3);
        ListActivity screen = launch();
        // The second row is DC1002, so the created order must name that device and this user.
        list.getChildAt(1).performClick();
        await(() -> !server.orders.isEmpty());
        LeaseServer.Order rental = server.orders.values().iterator().next();
        assertEquals(user.id, rental.user);
        assertEquals("DC1002", rental.mcode);
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda keep the started intent it finds. The opened pay
        // screen must carry the order just created.
        await(() -> (opened[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(OrderPayActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(rental.sn, ((Order) opened[0].getSerializableExtra("order")).getSn());
    }

    @Test
    public void aTapWhenNotLoggedInAsksForLogin() {
        ListActivity screen = launch();
        list.getChildAt(0).performClick();
        // This is asserted without waiting, so the toast must be shown during the click itself.
        // The login screen is started and no order is created.
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next(screen));
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void aUserWithoutDepositAndIdentityIsRefused() {
        user(1);
        launch();
        list.getChildAt(0).performClick();
        // Any toast is accepted, but no order may be created for this user.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(server.orders.isEmpty());
    }
}
