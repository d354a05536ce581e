/*
 * Adds every activity built on this base to the application's activity list once it is created,
 * and removes it on destruction, so the application keeps track of which screens are open.
 */
package cn.privitra.batterylease.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.privitra.batterylease.app.BatteryLeaseApplication;

import com.google.permission.BasePermissionActivity;

/**
 * desc   : activity基类
 */
public class BaseActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BatteryLeaseApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BatteryLeaseApplication.getInstance().removeActivity(this);
    }

}
