/*
 * Shows a dialog that cannot be dismissed by back or an outside tap; only its two buttons close
 * it. The dialog says which permissions were denied, naming them in red, and offers to open this
 * app's system settings. Either button ends the activity. It expects a "permissions" string-array
 * extra and an optional message extra. An intent delivered to a running instance builds and shows
 * the dialog again.
 */
package com.peldelia.manage.base.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Window;

import com.peldelia.manage.R;

public class PermissionDeniedActivity extends Activity {

    private static final String TAG = "PermDeniedActivity";
    public static final String DENIED_MESSAGE_EXTRA = "denied_message_extra";
    /**
     * The activity finishes right after starting settings, so no result for this code is awaited.
     */
    public static final int REQUEST_CODE_START_APP_SETTING = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "PermDeniedActivityonCreate");
        // Only the first creation reads the intent; a restored instance skips it.
        if(savedInstanceState == null){
            handleOnPermissionDeniedIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleOnPermissionDeniedIntent(intent);
    }
    private void handleOnPermissionDeniedIntent(Intent intent){
        String[] shouldHandlePermissions  = intent.getStringArrayExtra("permissions");
        String message = intent.getStringExtra(DENIED_MESSAGE_EXTRA);
        // Without a message extra the permission_reject string is used.
        if(message == null) message = getString(R.string.permission_reject);
        // With no permissions to name there is nothing to show, so the activity closes at once.
        if(shouldHandlePermissions == null || shouldHandlePermissions.length < 1){
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert);
        StringBuilder stringBuilder = new StringBuilder();
        for (String permission : shouldHandlePermissions) {
            stringBuilder.append(PermissionHelper.getPermissionExplain(permission)).append("、");
        }
        // Drops the trailing separator, so two permissions read "A、B" rather than "A、B、".
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);

        SpannableStringBuilder stringSpan = new SpannableStringBuilder(message + getString(R.string.goto_settings));
        // start marks where the permission names begin, so only they turn red. The span is
        // exclusive at both ends, so the permission_after text appended next stays in the default
        // color.
        int start = stringSpan.length();
        stringSpan.append(stringBuilder);
        stringSpan.setSpan(new ForegroundColorSpan(Color.RED),start,stringSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringSpan.append(getString(R.string.permission_after));

        builder.setMessage(stringSpan);
        builder.setPositiveButton(R.string.set_right_now,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到系统设置权限页面，然后关闭页面
                        Intent intent = new Intent();
                        // Tries this app's details screen first, then the general application
                        // settings, then the main settings screen; each is tried only if the
                        // previous start threw. The finally block closes this activity whether one
                        // of them opened or all failed.
                        try {
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(intent, REQUEST_CODE_START_APP_SETTING);
                        } catch(Exception ex) {
                            try {
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                                startActivityForResult(intent, REQUEST_CODE_START_APP_SETTING);
                            } catch(Exception ex2) {
                                try {
                                    intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                                    startActivityForResult(intent, REQUEST_CODE_START_APP_SETTING);
                                } catch(Exception ex3) {
                                }
                            }
                        } finally {
                            finish();
                        }

                    }
                });
        // Cancel just closes the activity; the permissions stay denied.
        builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.show();

    }

}
