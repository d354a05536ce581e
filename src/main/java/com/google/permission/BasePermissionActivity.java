package com.google.permission;

import android.support.v7.app.AppCompatActivity;

/**
 * 权限申请的activity基类
 */
public class BasePermissionActivity extends AppCompatActivity {
}
