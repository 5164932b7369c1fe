/*
 * Receives each stage of a permission request: the rationale step, never-ask-again, and the final
 * grant or denial.
 */
package com.peldelia.manage.base.permission;

/*
权限请求回调，通知权限结果
*/
public interface PermissionResultCallBack {
    void onRationalShow(PermissionRequest request);
    void onNeverAskAgain(String... permissions);
    void onPermissionGranted();
    void onPermissionDenied(String... permissions);
}
