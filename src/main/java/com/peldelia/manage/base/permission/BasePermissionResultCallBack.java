/*
 * Base callback that goes straight on to the system request when asked to show a rationale.
 * Permissions denied with never-ask-again are recorded as true flags in private shared preferences
 * named never_ask_permissions.
 */
package com.peldelia.manage.base.permission;

import android.content.Context;
import android.content.SharedPreferences;

import com.vondear.rxtools.RxTool;

/*
权限请求回调，通知权限结果
*/
public abstract class BasePermissionResultCallBack implements PermissionResultCallBack {
    public static final String NEVER_ASK_PERMISSIONS = "never_ask_permissions";

    @Override
    public void onRationalShow(PermissionRequest permissionRequest) {
        //一般的项目默认是直接申请对应权限，如果基类没有处理此回调，则默认尝试申请权限
        permissionRequest.proceed();
    }

    @Override
    public void onNeverAskAgain(String... permissions) {
        //如果需要记住之前有过对应权限是拒绝过并选择“不再提醒"，则可以在此处记录。
        Context context = RxTool.getContext().getApplicationContext();
        SharedPreferences perPreference = context.getSharedPreferences(NEVER_ASK_PERMISSIONS,Context.MODE_PRIVATE);
        if(perPreference != null){
            SharedPreferences.Editor editor = perPreference.edit();
            for(String p:permissions){
                // The key is the permission's readable group name, not the permission itself, so
                // READ_SMS and SEND_SMS write the same key.
                editor.putBoolean(PermissionHelper.getPermissionExplain(p),true);
            }
            editor.apply();
        }
    }
}
