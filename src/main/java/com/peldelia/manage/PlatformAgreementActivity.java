/*
 * Shows the first-run agreement screen: a welcome text whose platform-service and
 * privacy-statement phrases become tappable links, plus a next button and an exit button. Each
 * link opens UserWebActivity with a URL and a title. Accepting sets up application data, opens the
 * home H5 page through PageJumpManage, closes this screen and stores isOpenFlag as false in the
 * default shared preferences. The window is drawn edge to edge behind transparent status and
 * navigation bars.
 */
package com.peldelia.manage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.peldelia.manage.base.BaseActivity;
import com.peldelia.manage.base.UserWebActivity;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.config.InterfaceConfig;
import com.peldelia.manage.main.PageJumpManage;

public class PlatformAgreementActivity extends BaseActivity {
    private EditText urlEt;
    private Handler mHandler = new Handler();
    private TextView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platform_agreement);
        // These layout flags let the content extend under the status and navigation bars; together
        // with the transparent colors below, the layout shows through those bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        findViewById(R.id.bt_next).setOnClickListener(v -> {
            // initData runs before the jump so the home page opens with application data already
            // set up; the preference write comes after startMain has already called finish, and
            // apply saves it asynchronously.
            PeldeliaApplication.instance().initData();
            startMain();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PeldeliaApplication.instance());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isOpenFlag", false);
            editor.apply();
        });
        findViewById(R.id.bt_exit).setOnClickListener(v -> {
            finish();
        });


        initView();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.aim_common_right_in, R.anim.aim_common_left_out);
    }

    private void startMain() {
        PageJumpManage.getInstance().jumpPage(this, InterfaceConfig.getH5Url(InterfaceConfig.HOME_URL));
        finish();
    }

    private void initView() {
        // 默认登录模式
        UserInfo.getInstance().setDebugLogin(false);
        findViewById(R.id.iv_logo).setOnClickListener(v -> {
            showToast("已打开生产模式！");
            InterfaceConfig.setH5UrlHost(InterfaceConfig.getH5UrlHost());
            InterfaceConfig.setHOST(InterfaceConfig.getHOST());
        });
        content = findViewById(R.id.tv_content);
        ForegroundColorSpan graySpan = new ForegroundColorSpan(getResources().getColor(R.color.main_text_color));
        ForegroundColorSpan greenSpan = new ForegroundColorSpan(getResources().getColor(R.color.button_green));  //绿色字
        String oneLink = getString(R.string.platform_service);
        String twoLink = getString(R.string.privacy_statement);
        String result = getString(R.string.welcome_authorize);
        // The plain string is set first and then copied into the builder, so every span offset
        // below is computed against result.
        content.setText(result);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content.getText().toString());
        // Each end index is the start plus the length; for a link starting at 10 with length 6,
        // oneEnd is 16. Both link strings must occur in result, otherwise indexOf gives -1 and
        // setSpan gets a range outside the text.
        int oneEnd = result.indexOf(oneLink) + oneLink.length();
        int twoEnd = result.indexOf(twoLink) + twoLink.length();
        // Both clickable spans open UserWebActivity with the extras userUrl and title; the first
        // passes the user-agreement URL and the second the privacy URL.
        ClickableSpan clickableOne = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PlatformAgreementActivity.this, UserWebActivity.class);
                intent.putExtra("userUrl", InterfaceConfig.getH5Url(InterfaceConfig.USER_AGREEMENT));
                intent.putExtra("title", "平台服务协议");
                startActivity(intent);
            }
        };
        ClickableSpan clickableTwo = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PlatformAgreementActivity.this, UserWebActivity.class);
                intent.putExtra("userUrl", InterfaceConfig.getH5Url(InterfaceConfig.USER_PRIVACY));
                intent.putExtra("title", "用户隐私声明");
                startActivity(intent);
            }
        };
        // Spans are exclusive at both ends, and only the first occurrence of each phrase is
        // linked.
        spannableStringBuilder.setSpan(clickableOne, result.indexOf(oneLink), oneEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(clickableTwo, result.indexOf(twoLink), twoEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A NoUnderLineSpan over each link range paints it in the paint's link color without the
        // underline that a ClickableSpan would draw.
        spannableStringBuilder.setSpan(new NoUnderLineSpan(), result.indexOf(oneLink), oneEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new NoUnderLineSpan(), result.indexOf(twoLink), twoEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Gray covers from the start up to one character before the first link; the next span
        // grays only the single character at oneEnd + 1, for example index 17 when oneEnd is 16.
        spannableStringBuilder.setSpan(graySpan, 0, result.indexOf(oneLink) - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(graySpan.getForegroundColor()), result.indexOf(oneLink) + oneLink.length() + 1, result.indexOf(oneLink) + oneLink.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Everything from the first link to the end is green, so text after the second link is
        // green too.
        spannableStringBuilder.setSpan(greenSpan, result.indexOf(oneLink), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(spannableStringBuilder);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpans' onClick.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * An UnderlineSpan subclass that, when drawn, switches the text color to the paint's link
     * color and turns the underline off.
     */
    static class NoUnderLineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(tp.linkColor);
            tp.setUnderlineText(false);
        }
    }
}
