/*
 * Keeps a static handle to the running Application, set in onCreate, and a list of activities that
 * callers add and remove; getInstance returns null until onCreate has run.
 */
package cn.privitra.batterylease.app;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * desc   : 应用，保存打开的activity列表
 */
public class BatteryLeaseApplication extends Application {

    private static BatteryLeaseApplication instance;

    /**
     * Entries stay in the order they were added; remove drops the first equal entry and does
     * nothing when it is absent.
     */
    private final List<Activity> activities = new LinkedList<>();

    public static BatteryLeaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
