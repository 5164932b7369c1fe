/*
 * Feeds responses into WXPayEntryActivity the way the WeChat app does and checks what it
 * broadcasts. deliver registers a local receiver for the pay-result action and packs the response
 * into the SDK's message bundle. MMessageActV2 then starts the target activity, the token extra is
 * added, and the activity is built from that intent. A pay response must be broadcast with its
 * errCode before the activity finishes; any other response must only finish it.
 */
package com.peldelia.manage.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> payResults = new ArrayList<>();

    /** Sends the response to the pay entry as the WeChat app does, through the SDK's own channel. */
    private WXPayEntryActivity deliver(BaseResp resp) {
        // The receiver is registered before the activity is built, so nothing the activity sends
        // while starting is missed. 99 marks a broadcast that had no errCode.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                payResults.add(intent.getIntExtra("errCode", 99));
            }
        }, new IntentFilter("eventWechatPayResultKey"));
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // Together with the package name, this makes MMessageActV2 start an explicit intent for
        // the pay entry activity in the wxapi package.
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        // Under Robolectric a started activity is only recorded, not launched, so the intent is
        // read back with getNextStartedActivity.
        assertTrue(MMessageActV2.send(app, args));
        // WeChat marks its messages with its token
        Intent intent = shadowOf(app).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        // Delivers any local broadcast the activity sent to the receiver registered above.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void payResponseIsBroadcastWithItsErrCode() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.prepayId = "wx201";
        WXPayEntryActivity activity = deliver(resp);
        assertEquals(List.of(BaseResp.ErrCode.ERR_USER_CANCEL), payResults);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherResponseOnlyFinishes() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        WXPayEntryActivity activity = deliver(resp);
        // An auth response must produce no pay broadcast at all.
        assertTrue(payResults.isEmpty());
        assertTrue(activity.isFinishing());
    }
}
