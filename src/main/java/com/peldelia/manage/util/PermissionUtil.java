/*
 * Checks runtime and overlay permissions for an activity and passes the outcome on through
 * callbacks. checkAndRequestPermissions collects the permissions not yet granted. If any are
 * missing, it posts a step to the main looper that shows the explanation text view and issues the
 * system request. onRequestPermissionsResult hides that view again and runs one of two Runnables
 * based on the grant results. The overlay path shows a non-cancelable dialog that either opens the
 * system overlay settings screen or reports the denial to the hosting activity.
 */
package com.peldelia.manage.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.peldelia.manage.R;
import com.peldelia.manage.base.H5BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * 检查所有权限并请求所有未授予的权限。
     *
     * @param activity     Activity 实例
     * @param permissions  权限数组
     * @param requestCode  请求码
     * @param title        标题
     * @return 如果所有权限都已经被授予，返回 true；否则返回 false
     */
    public static boolean checkAndRequestPermissions(final Activity activity,
                                                     final String[] permissions,
                                                     final int requestCode,
                                                     String title) {
        // 检查哪些权限还未被授予
        final List<String> neededPermissions = new ArrayList<>();
        // An empty permissions array collects nothing, so the method returns true without showing
        // or requesting anything.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(permission);
            }
        }

        // False means at least one permission was missing; the explanation and the request run
        // later on the main thread, after this method has returned.
        if (!neededPermissions.isEmpty()) {
            // 如果有权限需要请求
            // 使用 Handler 来切换到主线程
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showPermissionExplanation(activity, neededPermissions, requestCode, title);
                }
            });
            return false;
        }
        return true;
    }

    private static void showPermissionExplanation(final Activity activity,
                                                  List<String> permissions,
                                                  int requestCode, String title) {
        TextView tv = activity.findViewById(R.id.permissionExplanationTextView);
        // The list is non-empty whenever this method runs, so reading its first element cannot
        // throw.
        Log.d("TAG", "showPermissionExplanation: 请求权限说明:" + permissions.get(0));
        // The system request sits inside this check, so it is issued only when the activity's
        // current layout contains the explanation view.
        if (tv != null) {
            Log.d("TAG", "showPermissionExplanation: 请求权限说明:" + title);
            tv.setVisibility(View.VISIBLE);
            // The caller's title follows a fixed prefix, so the user can read the reason while the
            // system permission dialog is up.
            tv.setText("蒙童声声想：" + title);
            // 请求缺失的权限
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
        }
    }

    /**
     * 检查 SYSTEM_ALERT_WINDOW 权限并在必要时引导用户启用该权限。
     *
     * @param activity     Activity 实例
     * @param requestCode  请求码
     * @return 如果权限已经被授予，返回 true；否则显示说明对话框并返回 false
     */
    public static boolean checkAndRequestOverlayPermission(Activity activity, int requestCode) {
        // Settings.canDrawOverlays requires API level 23 or higher.
        if (!Settings.canDrawOverlays(activity)) {
            showOverlayPermissionExplanation(activity, requestCode);
            return false;
        }
        return true;
    }

    private static void showOverlayPermissionExplanation(final Activity activity, final int requestCode) {
        // Because the dialog is not cancelable, back and outside taps do not close it, and the
        // user must pick one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle("覆盖权限说明")
                .setMessage("应用需要覆盖权限以正常运行，请前往设置授予该权限。")
                .setPositiveButton("确定", (dialog, which) -> {
                    // The package URI opens the overlay settings page for this app itself; the
                    // outcome returns to the activity's onActivityResult under requestCode.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // Denial is reported to the hosting H5BaseActivity, which the cast requires
                    // the activity to be.
                    dialog.dismiss();
                    ((H5BaseActivity) activity).onPermissionsDeniedBack();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Runs onGranted only when there is at least one result and every result is
     * PERMISSION_GRANTED. An empty grantResults array runs onDenied. For example, {GRANTED,
     * DENIED} clears allGranted at the second entry and runs onDenied. requestCode and permissions
     * are not read.
     */
    public static void onRequestPermissionsResult(final Activity activity,
                                                  int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults,
                                                  Runnable onGranted,
                                                  Runnable onDenied) {
        if (grantResults.length > 0) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // 使用 Handler 来切换到主线程
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 隐藏说明文本
                    TextView tv = activity.findViewById(R.id.permissionExplanationTextView);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            });
            if (allGranted) {
                onGranted.run();
            } else {
                onDenied.run();
            }
        } else {
            onDenied.run();
        }
    }
}
