/*
 * The host's part of the start command: Android itself can't be had here, so Robolectric stands
 * in for it. main() starts the server stand-in, then the application and a launcher activity of
 * the manifest: the default one (the device list), or the one whose simple class name the
 * system property "screen" gives. It prints the texts that screen shows.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        LeaseServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String screenName = System.getProperty("screen", "");
        Intent launch = screenName.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : launcherEntry(app, screenName);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        for (int i = 0; i < 500 && !shows(screen); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        System.out.println("== " + app.getClass().getSimpleName() + " / " + launcher.getSimpleName());
        print(screen);
    }

    /** The intent that starts the manifest's launcher entry of this simple class name. */
    private static Intent launcherEntry(Application app, String screenName) {
        Intent entries = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(entries, 0)) {
            if (entry.activityInfo.name.endsWith("." + screenName)) {
                return new Intent(entries).setClassName(app, entry.activityInfo.name);
            }
        }
        throw new IllegalArgumentException("no launcher entry " + screenName);
    }

    /** True once every list on the screen shows rows. */
    private static boolean shows(View view) {
        if (view instanceof RecyclerView) {
            return ((RecyclerView) view).getChildCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!shows(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
