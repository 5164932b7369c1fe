/*
 * Handles a permission denial by opening PermissionDeniedActivity with the denied permissions and,
 * when a subclass has set message, that text.
 */
package com.peldelia.manage.base.permission;

import android.content.Context;
import android.content.Intent;

/*
权限请求回调，通知权限结果
*/

public abstract class AbsPermissionResultCallBack extends BasePermissionResultCallBack {
    private static Context mContext;
    protected String message;

    static {
        // Read once when the class loads, which also runs PermissionHelper's static setup first.
        mContext = PermissionHelper.getApplicationContext();
    }

    @Override
    public void onPermissionDenied(String... deniedPermissions) {
        if (mContext == null) return;
        Intent intent = new Intent(mContext, PermissionDeniedActivity.class);
        intent.putExtra("permissions", deniedPermissions);
        if(message != null){
            intent.putExtra(PermissionDeniedActivity.DENIED_MESSAGE_EXTRA,message);
        }
        // NEW_TASK is needed because the application context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
