/*
 * Checks how a tapped offline push is routed. Each case registers the push receiver, broadcasts a
 * local push intent carrying an ext string, drains the main looper so the receiver runs, and reads
 * which activity was started, if any. A payload with an entity object should open the main
 * activity in a new task. A payload without an entity, one that is not JSON, or a null payload
 * should start nothing.
 */
package com.peldelia.manage.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldelia.manage.TIMAppService;
import com.peldelia.manage.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflinePushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent tap(String ext) {
        // Registration happens before every send so that a receiver is listening for the
        // broadcast.
        TIMAppService.getInstance().registerPushManually();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(TIMAppService.BROADCAST_PUSH_RECEIVER).putExtra("ext", ext));
        // Local broadcasts are handed out on the main thread, so the looper is idled before the
        // started activity is read; getNextStartedActivity returns null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappedPushOpensMain() {
        Intent main = tap("{\"entity\":{\"chatType\":1,\"sender\":\"u2\"}}");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking with the flag checks that NEW_TASK is set without requiring that no other flag
        // is.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void invalidPushOpensNothing() {
        assertNull(tap("{\"other\":1}"));
        assertNull(tap("not json"));
        assertNull(tap(null));
    }
}
