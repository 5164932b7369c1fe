/*
 * Drives PermissionUtil against an H5BaseActivity that Robolectric builds with a url extra. The
 * first test follows a missing microphone permission through four steps: the explanation becomes
 * visible, a request goes out under code 7, a granted answer and then a denied answer run their
 * callbacks in order, and a later check succeeds once the permission is granted. The second test
 * refuses overlay drawing, cancels the dialog that appears and expects the activity to finish,
 * then checks that an allowed overlay passes.
 */
package com.peldelia.manage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peldelia.manage.R;
import com.peldelia.manage.base.H5BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    /**
     * JUnit creates a new test-class instance for each test method, so each test gets a fresh
     * activity.
     */
    private final H5BaseActivity activity = Robolectric.buildActivity(H5BaseActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), H5BaseActivity.class).putExtra("url", "https://h5.example/")).setup().get();
    private final List<String> outcomes = new ArrayList<>();

    /**
     * Feeds one result for RECORD_AUDIO under request code 7. The two lambdas record which branch
     * ran, and idling the looper lets any posted UI change apply.
     */
    private void answer(int result) {
        PermissionUtil.onRequestPermissionsResult(activity, 7, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{result}, () -> outcomes.add("granted"), () -> outcomes.add("denied"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingPermissionIsExplainedRequestedAndAnswered() {
        // false means the permission is missing and a request was sent; the explanation text must
        // end with the passed label.
        assertFalse(PermissionUtil.checkAndRequestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 7, "录音"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView explanation = activity.findViewById(R.id.permissionExplanationTextView);
        assertEquals(View.VISIBLE, explanation.getVisibility());
        assertTrue(explanation.getText().toString().endsWith("录音"));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        answer(PackageManager.PERMISSION_GRANTED);
        // A granted answer must hide the explanation again.
        assertEquals(View.GONE, explanation.getVisibility());
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("granted", "denied"), outcomes);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted the check returns true, here under a new request code.
        assertTrue(PermissionUtil.checkAndRequestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 8, "录音"));
    }

    @Test
    public void cancellingTheOverlayDialogClosesThePage() {
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PermissionUtil.checkAndRequestOverlayPermission(activity, 9));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the cancel path, and it must finish the page.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PermissionUtil.checkAndRequestOverlayPermission(activity, 9));
    }
}
