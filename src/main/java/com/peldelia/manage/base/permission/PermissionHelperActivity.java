/*
 * Asks the system for the permissions in its "permissions" extra. It records which were denied,
 * and which were denied with never-ask-again. It then opens the settings screen for WRITE_SETTINGS
 * and SYSTEM_ALERT_WINDOW, one at a time. When no special permission is left, it hands the lists
 * to PermissionHelper.onRequestPermissionResult under the intent's request code and finishes. The
 * four lists are kept in the saved instance state, so a recreated activity goes on with the same
 * request.
 */
package com.peldelia.manage.base.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionHelperActivity extends Activity {
    private static final String TAG = "PermissionHelpActivity";

    private ArrayList<String> mShouldRequestList = null;        // 当次请求需要亮明请求意图的权限list
    private ArrayList<String> mSpecialPermissionList = null;    // 当次请求的特殊权限list
    private ArrayList<String> mDeniedPermissions = new ArrayList<>();       // 请求结果被拒绝的权限list
    private ArrayList<String> mNeverAskPermissions = new ArrayList<>();     // 请求结果被拒绝且勾选“不再询问”的权限list
    /**
     * Codes for the two settings screens, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_WRITE_SETTING = 1;
    public static final int REQUEST_CODE_ALERT_WINDOW = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "PermissionHelpActivityonCreate");

        if (savedInstanceState == null) {   //防多次创建
            handleRequestPermissionsIntent(getIntent());
        } else {    // recreated while asking: the lists of this request go on
            mShouldRequestList = savedInstanceState.getStringArrayList("shouldRequestList");
            mSpecialPermissionList = savedInstanceState.getStringArrayList("specialPermissionList");
            mDeniedPermissions = savedInstanceState.getStringArrayList("deniedPermissions");
            mNeverAskPermissions = savedInstanceState.getStringArrayList("neverAskPermissions");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("shouldRequestList", mShouldRequestList);
        outState.putStringArrayList("specialPermissionList", mSpecialPermissionList);
        outState.putStringArrayList("deniedPermissions", mDeniedPermissions);
        outState.putStringArrayList("neverAskPermissions", mNeverAskPermissions);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRequestPermissionsIntent(intent);
    }

    private void handleRequestPermissionsIntent(Intent intent) {
        // 请求运行时权限
        String[] permissionList = intent.getStringArrayExtra("permissions");
        mShouldRequestList = new ArrayList<>();
        for (String p : permissionList) {
            // Read before the request, because the answer can change once the user responds; the
            // comparison after denial needs the earlier value.
            boolean shouldShowRationalUi = ActivityCompat.shouldShowRequestPermissionRationale(this, p);
            if (shouldShowRationalUi) {
                mShouldRequestList.add(p);
            }

            // 如果是特殊权限，需要单独跳转设置页申请
            if (Manifest.permission.WRITE_SETTINGS.equals(p) || Manifest.permission.SYSTEM_ALERT_WINDOW.equals(p)) {
                if (mSpecialPermissionList == null)
                    mSpecialPermissionList = new ArrayList<>();
                mSpecialPermissionList.add(p);
            }
        }

        // The code set by PermissionHelper's proceed; 0 if the extra is absent.
        int requestCode = intent.getIntExtra("requestCode", 0);
        // Special permissions go to the system dialog as well. Any denial reported for them is
        // corrected in onActivityResult after their settings screen returns.
        ActivityCompat.requestPermissions(this, permissionList, requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // grantResults runs parallel to permissions. An interrupted request gives empty arrays, so
        // nothing is added and handleResult goes on with the lists as they stand.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                mDeniedPermissions.add(permissions[i]);

                // 请求权限前亮明意图标识为true，拒绝后标识为false此次被拒绝且不再提醒
                if (mShouldRequestList.contains(permissions[i]) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                    mNeverAskPermissions.add(permissions[i]);

            }
        }


        handleResult();
    }

    private void handleResult() {
        // 特殊权限 需要单独处理
        if (mSpecialPermissionList == null || mSpecialPermissionList.size() == 0) {
            // No special permission left: hand over the collected lists, then close.
            PermissionHelper.onRequestPermissionResult(getIntent().getIntExtra("requestCode", 0), mDeniedPermissions, mNeverAskPermissions);
            finish();
            return;
        }

        // 优先处理最后的特殊权限
        String request = mSpecialPermissionList.remove(mSpecialPermissionList.size() - 1);
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(request)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_ALERT_WINDOW);
        } else if (Manifest.permission.WRITE_SETTINGS.equals(request)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTING);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The real state is read again after settings returns. If granted, the permission is
        // removed from both lists; if refused, it is added to the denied list once. handleResult
        // then moves on to the next special permission or finishes.
        if (requestCode == REQUEST_CODE_WRITE_SETTING) {
            if (Settings.System.canWrite(this)) {
                mDeniedPermissions.remove(Manifest.permission.WRITE_SETTINGS);
                mNeverAskPermissions.remove(Manifest.permission.WRITE_SETTINGS);
            } else if (!mDeniedPermissions.contains(Manifest.permission.WRITE_SETTINGS))
                mDeniedPermissions.add(Manifest.permission.WRITE_SETTINGS);

            handleResult();
        } else if (requestCode == REQUEST_CODE_ALERT_WINDOW) {
            if (Settings.canDrawOverlays(this)) {
                mDeniedPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
                mNeverAskPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
            } else if (!mDeniedPermissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW))
                mDeniedPermissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);

            handleResult();
        }

    }
}
