/*
 * Tests the runtime-permission flow of PermissionHelper. A request either answers the callback at
 * once when the permission is already held, or starts PermissionHelperActivity, which asks the
 * system and passes the answer on. A denial then leads to PermissionDeniedActivity, whose dialog
 * opens the app's settings page. A never-ask-again answer is stored in shared preferences, and the
 * overlay permission goes through its own settings page. All callback events are written, in
 * order, to the shared `results` list, and each test first injects the current Application into
 * the static context fields.
 */
package com.peldelia.manage.base.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh instance, so this log starts empty for every test.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Each override calls super before recording, so the base class's own handling of these events
     * still runs alongside the test's log.
     */
    private final AbsPermissionResultCallBack callBack = new AbsPermissionResultCallBack() {
        @Override
        public void onPermissionGranted() {
            results.add("granted");
        }

        @Override
        public void onNeverAskAgain(String... permissions) {
            super.onNeverAskAgain(permissions);
            results.add("never " + Arrays.toString(permissions));
        }

        @Override
        public void onPermissionDenied(String... permissions) {
            super.onPermissionDenied(permissions);
            results.add("denied " + Arrays.toString(permissions));
        }
    };

    /**
     * Both classes keep the application Context from their first load; a process has one
     * Application, but each Robolectric test makes a new one, so the test hands it over.
     */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{PermissionHelper.class, AbsPermissionResultCallBack.class}) {
            // The two classes name their static context field differently. Because the fields are
            // static, set() receives null as its instance.
            Field context = type.getDeclaredField(type == PermissionHelper.class ? "sApplicationContext" : "mContext");
            context.setAccessible(true);
            context.set(null, app);
        }
    }

    /**
     * Idling the main looper first lets any posted startActivity run. The result is null when
     * nothing was started.
     */
    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Requests, lets PermissionHelperActivity ask, and answers the system prompt. */
    private PermissionHelperActivity requestAndAnswer(String permission, int grantResult) {
        PermissionHelper.request(new String[]{permission}, callBack);
        Intent ask = nextStarted();
        assertEquals(PermissionHelperActivity.class.getName(), ask.getComponent().getClassName());
        PermissionHelperActivity activity = Robolectric.buildActivity(PermissionHelperActivity.class, ask).setup().get();
        // Checks that the asking screen requested exactly the permission passed in.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Feeding back the request code the activity itself used is what makes the answer match
        // its pending request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{permission}, new int[]{grantResult});
        return activity;
    }

    @Test
    public void grantedPermissionsAnswerAtOnce() {
        // With the permission already granted, the request reports success synchronously, so the
        // assertion can follow without idling, and no asking screen is started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionHelper.request(new String[]{Manifest.permission.CAMERA}, callBack);
        assertEquals(List.of("granted"), results);
        assertEquals(null, nextStarted());
    }

    @Test
    public void denialOpensTheDeniedDialogWhichOpensSettings() {
        PermissionHelperActivity asker = requestAndAnswer(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("denied [android.permission.CAMERA]"), results);
        assertTrue(asker.isFinishing());

        Intent denied = nextStarted();
        assertEquals(PermissionDeniedActivity.class.getName(), denied.getComponent().getClassName());
        PermissionDeniedActivity deniedActivity = Robolectric.buildActivity(PermissionDeniedActivity.class, denied).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains(app.getString(com.peldelia.manage.R.string.camera)));
        // Drains every activity that was started for a result earlier, so the next one read after
        // the click can only be the settings page.
        while (shadowOf(deniedActivity).getNextStartedActivityForResult() != null) {
            // earlier starts of this test
        }
        // The positive button opens the app-details settings page for this package, with the URI
        // "package:" plus the package name, and then finishes the denied screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(deniedActivity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(deniedActivity.isFinishing());
    }

    @Test
    public void denialAfterTheAskingScreenIsRecreatedStillReportsIt() {
        PermissionHelper.request(new String[]{Manifest.permission.CAMERA}, callBack);
        // Keeps the controller rather than the activity so the same screen can be recreated.
        ActivityController<PermissionHelperActivity> controller = Robolectric.buildActivity(PermissionHelperActivity.class, nextStarted()).setup();
        // The request code is taken from the first instance, before recreate() replaces it.
        int requestCode = shadowOf(controller.get()).getLastRequestedPermission().requestCode;
        controller.recreate();
        // The answer reaches the new instance, and the callback must still receive the denial.
        controller.get().onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("denied [android.permission.CAMERA]"), results);
    }

    @Test
    public void neverAskAgainIsStoredUnderItsReadableName() {
        // The rationale flag is true before the prompt and false after the denial. That change is
        // the signal this flow reads as never-ask-again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        PermissionHelper.request(new String[]{Manifest.permission.RECORD_AUDIO}, callBack);
        PermissionHelperActivity activity = Robolectric.buildActivity(PermissionHelperActivity.class, nextStarted()).setup().get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});

        // The never-ask-again event comes first, then the ordinary denial for the same permission.
        assertEquals(List.of("never [android.permission.RECORD_AUDIO]", "denied [android.permission.RECORD_AUDIO]"), results);
        // The flag is stored under the readable string resource name, not under the permission
        // constant.
        assertTrue(app.getSharedPreferences(BasePermissionResultCallBack.NEVER_ASK_PERMISSIONS, Context.MODE_PRIVATE)
                .getBoolean(app.getString(com.peldelia.manage.R.string.macphone), false));
    }

    @Test
    public void overlayPermissionGoesThroughItsSettingsPage() {
        // Overlay access is read from Settings.canDrawOverlays, so the shadow setting controls
        // whether the permission counts as held.
        ShadowSettings.setCanDrawOverlays(false);
        PermissionHelperActivity activity = requestAndAnswer(Manifest.permission.SYSTEM_ALERT_WINDOW, PackageManager.PERMISSION_DENIED);
        // After the system answer, the activity opens the overlay settings page for a result.
        // Until that page returns, the callback is not called.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertTrue(results.isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // Returning from the page while overlays are now allowed reports a grant and finishes the
        // asking screen.
        shadowOf(activity).receiveResult(overlay, android.app.Activity.RESULT_OK, null);
        assertEquals(List.of("granted"), results);
        assertTrue(activity.isFinishing());
    }
}
