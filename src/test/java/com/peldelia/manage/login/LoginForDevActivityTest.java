/*
 * Drives the developer login screen against a local MockWebServer. `fill` types the phone number,
 * code and agreement state, then presses login. The request is answered on another thread, so
 * `Waits.until` pumps the main looper until the expected effect appears. A success stores the
 * token and user in the UserInfo singleton, opens MainActivity and shows a toast. Failures and
 * input errors keep the screen open with a toast, and the verify-code button counts down before it
 * can be used again.
 */
package com.peldelia.manage.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.peldelia.manage.R;
import com.peldelia.manage.Waits;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.config.InterfaceConfig;
import com.peldelia.manage.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class LoginForDevActivityTest {
    /**
     * The user object sent in a successful login answer. Its userId, userSig and mobile are later
     * read back from UserInfo.
     */
    private static final String USER = "{\"userId\":\"u1\",\"userSig\":\"sig1\",\"avatarImgUrl\":\"http://a/1.png\","
            + "\"nickname\":\"Ann\",\"mobile\":\"13800000000\"}";
    private final MockWebServer server = new MockWebServer();
    private LoginForDevActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the server pick a free loopback port, and HOST is pointed at it so the
        // app's requests reach the mock.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        InterfaceConfig.setHOST("http://127.0.0.1:" + server.getPort());
        // UserInfo is a singleton that outlives a single test, so the phone and token are cleared
        // before the activity reads the stored phone.
        UserInfo.getInstance().setPhone(null);
        UserInfo.getInstance().setToken(null);
        activity = Robolectric.setupActivity(LoginForDevActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * All three inputs are set before the click, so each case replaces the values left by the
     * previous one.
     */
    private void fill(String phone, String code, boolean agreed) {
        activity.<EditText>findViewById(R.id.login_phone_num_edit).setText(phone);
        activity.<EditText>findViewById(R.id.login_verify_code_edit).setText(code);
        activity.<CheckBox>findViewById(R.id.cb_contarct).setChecked(agreed);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void validLoginStoresUserAndOpensMain() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"message\":\"成功\",\"data\":{\"token\":\"TK\",\"user\":" + USER + "}}"));
        fill("13800000000", "123456", true);
        // The login finishes the screen only after the background answer has been handled, so
        // finishing marks the end of the whole flow.
        Waits.until(activity::isFinishing);

        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("13800000000", body.getString("mobile"));
        assertEquals("123456", body.getString("verifyCode"));
        // The test never types a country code; the screen adds "86" itself.
        assertEquals("86", body.getString("countryCode"));
        assertEquals("TK", UserInfo.getInstance().getToken());
        assertEquals("u1", UserInfo.getInstance().getUserId());
        assertEquals("sig1", UserInfo.getInstance().getUserSig());
        assertEquals("13800000000", UserInfo.getInstance().getPhone());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());

        // the stored phone is prefilled next time
        LoginForDevActivity next = Robolectric.setupActivity(LoginForDevActivity.class);
        assertEquals("13800000000", next.<EditText>findViewById(R.id.login_phone_num_edit).getText().toString());
    }

    @Test
    public void serverFailureAndImErrorStayOnScreen() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":1002,\"message\":\"验证码错误\"}"));
        fill("13800000000", "000000", true);
        // A non-zero code shows the server's own message as the toast.
        Waits.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // A code-0 answer with an empty userSig still fails at the step after the server call, and
        // that toast carries an errCode.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"token\":\"TK\",\"user\":{\"userId\":\"u1\",\"userSig\":\"\"}}}"));
        // The fields still hold the values from the first attempt, so only the click is repeated.
        activity.findViewById(R.id.login_button).performClick();
        // String.valueOf guards the check while no toast has been shown yet and the latest toast
        // text is null.
        Waits.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("errCode"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.failed_login_tip) + ", errCode = "));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void invalidInputShowsItsToastAndSendsNothing() {
        // Each row holds a phone, a code, the agreement state and the expected toast. "1380000000"
        // has ten digits, one fewer than the valid number.
        String[][] cases = {
                {"", "123456", "true", activity.getString(R.string.please_input_phone)},
                {"1380000000", "123456", "true", activity.getString(R.string.input_phone_format_error)},
                {"13800000000", "", "true", activity.getString(R.string.please_input_verify_code)},
                {"13800000000", "123456", "false", activity.getString(R.string.agree_agreement_first)},
        };
        for (String[] c : cases) {
            fill(c[0], c[1], Boolean.parseBoolean(c[2]));
            // Idling lets the toast posted by the click appear before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the invalid inputs may reach the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void verifyCodeButtonCountsDown() {
        activity.<EditText>findViewById(R.id.login_phone_num_edit).setText("13800000000");
        TextView button = activity.findViewById(R.id.login_get_verify_code_button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.send_code_success), ShadowToast.getTextOfLatestToast());
        assertFalse(button.isEnabled());
        // The label starts at 60 followed by the "second resend" text, and the button stays
        // disabled while it counts.
        assertEquals("60" + activity.getString(R.string.second_resend), button.getText().toString());

        // Advancing the looper clock by 61 seconds runs the whole countdown past its end, which
        // enables the button again with the resend text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.resend), button.getText().toString());
    }
}
