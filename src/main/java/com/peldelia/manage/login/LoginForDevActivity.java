/*
 * Drives a phone-number and verification-code login screen, where one shared text watcher keeps
 * the login button enabled only while both fields hold text, and clicks are routed to code sending
 * or login. Login validates the input, then posts the area code, code and phone through
 * RequestManager; on success the parsed LoginResult fills the UserInfo singleton, which txLogin
 * then reads back to log in to the IM layer with the SDK app id from AppConfig. Only after IM
 * login succeeds are the auto-login and debug flags set, the main screen started in a new task,
 * push info reported and this screen finished. The agreement checkbox must be checked before login
 * is attempted.
 */
package com.peldelia.manage.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.peldelia.manage.PeldeliaApplication;
import com.peldelia.manage.R;
import com.peldelia.manage.TIMAppService;
import com.peldelia.manage.base.H5BaseActivity;
import com.peldelia.manage.bean.LoginResult;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.config.AppConfig;
import com.peldelia.manage.config.InterfaceConfig;
import com.peldelia.manage.main.MainActivity;
import com.peldelia.manage.net.GeneralHttpUiHandler;
import com.peldelia.manage.net.RequestManager;
import com.peldelia.manage.util.EmptyUtils;
import com.peldelia.manage.utils.DemoLog;
import com.peldelia.manage.utils.TUIUtils;
import com.peldelia.manage.widget.CommonButton;
import com.peldelia.manage.widget.VerifyCodeCountDownTimer;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.timcommon.component.activities.BaseLightActivity;
import com.vondear.rxtools.view.RxToast;

/**
 * @Describe : 登录的ui逻辑处理类
 */
public class LoginForDevActivity extends BaseLightActivity implements View.OnClickListener {

    /**
     * Tag for the log line written when IM login fails.
     */
    private final static String TAG = LoginForDevActivity.class.getSimpleName();
    CommonButton mLoginButton;
    CommonButton mGetVerifyCodeButton;
    EditText mPhoneNumEditText;
    EditText mVerifyCodeEditText;
    /**
     * Created anew on each accepted verify-code request: a 60000 ms countdown ticking every 200
     * ms, bound to the get-code button.
     */
    VerifyCodeCountDownTimer mTimer;

    CheckBox mAgreementCheckbox;
    TextView mAgreementTextView;
    /**
     * Attached to both edit fields, so editing either one re-evaluates checkInput.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button is enabled only when both fields are non-empty; for example, a typed
            // phone number with an empty code field leaves it disabled.
            if (checkInput()) {
                mLoginButton.setEnabled(true);
            } else {
                mLoginButton.setEnabled(false);
            }
        }
    };

    /**
     * Silent check with no toast: true only when both the phone and the code text are non-empty
     * per EmptyUtils. The 11-character phone rule is applied only later by checkMobileLegal, at
     * click time.
     */
    private boolean checkInput() {
        if (EmptyUtils.isStringEmpty(mPhoneNumEditText.getText().toString())) {
            return false;
        }
        if (!EmptyUtils.isStringEmpty(mVerifyCodeEditText.getText().toString())) {
            return true;
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
    }

    private void initActivity() {
        // The layout must be set before any findViewById call below, or those calls find no views.
        setContentView(R.layout.login_for_dev_activity);
        // 全屏显示，状态栏透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, lets content draw behind the status bar while keeping insets
            // stable.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        // Unlike the block above, this flag is applied on every API level.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        mLoginButton = findViewById(R.id.login_button);
        mGetVerifyCodeButton = findViewById(R.id.login_get_verify_code_button);
        mPhoneNumEditText = findViewById(R.id.login_phone_num_edit);
        mVerifyCodeEditText = findViewById(R.id.login_verify_code_edit);
        mLoginButton.setOnClickListener(this);
        mGetVerifyCodeButton.setOnClickListener(this);
        // The watcher is attached before the phone is prefilled, so the setText below fires
        // afterTextChanged; with the code field still empty, that disables the button. With no
        // stored phone, no event fires and the button keeps its layout state.
        mPhoneNumEditText.addTextChangedListener(mTextWatcher);
        mVerifyCodeEditText.addTextChangedListener(mTextWatcher);
        // Prefills the last stored phone number and puts the cursor at its end.
        String phone = UserInfo.getInstance().getPhone();
        if (!EmptyUtils.isStringEmpty(phone)) {
            mPhoneNumEditText.setText(phone);
            mPhoneNumEditText.setSelection(phone.length());
        }
        initTipView();
    }

    /**
     * Builds the agreement line so that only the privacy-statement substring is a tappable,
     * underlined link opening the H5 privacy page.
     */
    private void initTipView() {
        mAgreementCheckbox = findViewById(R.id.cb_contarct);
        mAgreementTextView = findViewById(R.id.tv_tip);
        ForegroundColorSpan graySpan = new ForegroundColorSpan(getResources().getColor(R.color.main_text_color));
        String privacyStatement = getString(R.string.privacy_statement);
        String allText = getString(R.string.register_agreement);
        mAgreementTextView.setText(allText);
        SpannableStringBuilder builder = new SpannableStringBuilder(mAgreementTextView.getText().toString());
        // The register_agreement text must contain the privacy_statement text, or indexOf gives -1
        // and setSpan rejects the negative start. For example, "Agree to Privacy" with "Privacy"
        // found at index 9 gives a span of 9 to 16.
        int privacyStatementEnd = allText.indexOf(privacyStatement) + privacyStatement.length();
        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Passes the privacy page address to H5BaseActivity under the "url" extra.
                startActivity(new Intent(LoginForDevActivity.this, H5BaseActivity.class)
                        .putExtra("url", InterfaceConfig.getH5Url(InterfaceConfig.USER_PRIVACY)));
            }
        };

        builder.setSpan(privacyClickableSpan, allText.indexOf(privacyStatement), privacyStatementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The linked text keeps its underline and takes the link color.
        builder.setSpan(new UnderLineLinkSpan(), allText.indexOf(privacyStatement), privacyStatementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The gray color covers the full text.
        builder.setSpan(graySpan, 0, allText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAgreementTextView.setText(builder);
        // Without LinkMovementMethod, the ClickableSpan would never receive taps.
        mAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Static nested span, so it holds no reference to the activity; it paints in the paint's own
     * link color with an underline.
     */
    static class UnderLineLinkSpan extends UnderlineSpan {
        public UnderLineLinkSpan() {
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes this screen, and the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                // The agreement checkbox gates only login; sending a code does not require it.
                if (!mAgreementCheckbox.isChecked()) {
                    RxToast.showToast(getString(R.string.agree_agreement_first));
                    return;
                }
                login();
                break;
            case R.id.login_get_verify_code_button:
                getVerifyCode();
                break;
        }
    }


    /**
     * Sends no request here: after the phone passes validation, it only shows the success toast
     * and starts the countdown.
     */
    private void getVerifyCode() {
        if (checkMobileLegal()) {
            RxToast.showToast(getString(R.string.send_code_success));
            mTimer = new VerifyCodeCountDownTimer(60000, 200, mGetVerifyCodeButton);
            mTimer.start();
        }
    }

    private void login() {
        // The && short-circuits, so the code is checked only when the phone passes, and at most
        // one error toast is shown.
        if (checkMobileLegal() && checkLegal()) {
            // Arguments go in the order area code, verification code, phone, matching
            // RequestManager.login.
            RequestManager.login(this, InterfaceConfig.DEFAULT_COUNTRY_PHONE_AREA_NO, mVerifyCodeEditText.getText().toString(), mPhoneNumEditText.getText().toString()
                    , new GeneralHttpUiHandler<String>() {
                        @Override
                        public void onSuccess(AppCompatActivity baseActivity, String result) {
                            Gson gson = new Gson();
                            // Gson returns null for an empty body, and the null check then skips
                            // the rest; getUser() itself is not checked.
                            LoginResult loginResult = gson.fromJson(result, LoginResult.class);
                            if (loginResult != null) {
                                UserInfo.getInstance().setUserId(loginResult.getUser().getUserId());
                                UserInfo.getInstance().setUserSig(loginResult.getUser().getUserSig());
                                UserInfo.getInstance().setAvatar(loginResult.getUser().getAvatarImgUrl());
                                UserInfo.getInstance().setName(loginResult.getUser().getNickname());
                                UserInfo.getInstance().setPhone(loginResult.getUser().getMobile());
                                // The SDK app id comes from AppConfig, not from the server
                                // response.
                                UserInfo.getInstance().setSdkAppId(AppConfig.DEMO_SDK_APPID);
                                UserInfo.getInstance().setToken(loginResult.getToken());
                                // txLogin reads the user id and signature back from UserInfo, so
                                // every setter above must run first.
                                txLogin();
                            }
                        }
                    });
        }
    }

    /**
     * @return 验证手机号的合法性
     */
    private boolean checkMobileLegal() {
        if (EmptyUtils.isStringEmpty(mPhoneNumEditText.getText().toString())) {
            RxToast.showToast(getString(R.string.please_input_phone));
            return false;
        }
        // Only the length is checked: 11 characters pass, so a 10-digit entry gets the format
        // toast, while 11 non-digits would pass.
        if (mPhoneNumEditText.getText().toString().length() != 11) {
            RxToast.showToast(getString(R.string.input_phone_format_error));
            return false;
        }
        return true;
    }

    /**
     * 验证验证码的合法性
     */
    private boolean checkLegal() {
        // Only emptiness is checked; the code's length and content are left to the server.
        if (EmptyUtils.isStringEmpty(mVerifyCodeEditText.getText().toString())) {
            RxToast.showToast(getString(R.string.please_input_verify_code));
            return false;
        }
        return true;
    }

    /**
     * 调用 IM 模块的登录服务
     */
    private void txLogin() {
        // IM setup runs before TUILogin.login, using the same SDK app id.
        TIMAppService.getInstance().initBeforeLogin(AppConfig.DEMO_SDK_APPID);
        TUILogin.login(PeldeliaApplication.instance(), AppConfig.DEMO_SDK_APPID, UserInfo.getInstance().getUserId(),
                UserInfo.getInstance().getUserSig(), TUIUtils.getLoginConfig(), new TUICallback() {
                    @Override
                    public void onError(final int code, final String desc) {
                        // The error toast is posted through runOnUiThread, and the log line is
                        // written directly from the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.toastLongMessage(getString(R.string.failed_login_tip) + ", errCode = " + code + ", errInfo = " + desc);
                            }
                        });
                        // 登录 IM 失败
                        DemoLog.i(TAG, "imLogin errorCode = " + code + ", errorInfo = " + desc);
                    }

                    @Override
                    public void onSuccess() {
                        // 登录 IM 成功
                        //登录成功设置 AutoLogin 为 true
                        UserInfo.getInstance().setAutoLogin(true);
                        //标记为 debug 用户
                        UserInfo.getInstance().setDebugLogin(true);
                        // The main screen is started before finish(), so the task is never left
                        // with no activity.
                        gotoMain();
                        //登录成功之后手动上报推送信息
                        TIMAppService.getInstance().registerPushManually();
                        RxToast.showToast(getString(R.string.login_success));
                        finish();
                    }
                });
    }


    /**
     * 跳转到首页
     */
    public void gotoMain() {
        Intent i = new Intent(this, MainActivity.class);
        // 新建任务栈并清空原有页面
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
