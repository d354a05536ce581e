package com.google.permission;

/**
 * 获取权限后的结果，返回权限请求码和权限
 */

public interface PermissionCallBackM {

    /**
     * 申请成功
     */
    void onPermissionGrantedM(int requestCode, String... perms);

    /**
     * 申请失败
     */
    void onPermissionDeniedM(int requestCode, String... perms);
}
