package com.peldelia.manage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.backend.LocalBackend;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.config.InterfaceConfig;
import com.peldelia.manage.login.LoginForDevActivity;
import com.peldelia.manage.net.GeneralHttpUiHandler;
import com.peldelia.manage.net.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app in Robolectric as its host. Boots the Application from the manifest,
 * starts the backend replacement on 127.0.0.1 and points InterfaceConfig at it, launches the
 * manifest's LAUNCHER activity, prints the screen's visible texts and writes a screenshot to
 * target/start-screen.png; then asks the backend for a verify code and logs in with it through
 * the login screen (target/start-login.png).
 * Run with: mvn -B test -Dtest=AppStart [-Dphone=13800000000]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as Android does at install: INTERNET is a normal permission
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        LocalBackend backend = new LocalBackend(0);
        InterfaceConfig.setHOST(backend.host());
        InterfaceConfig.setH5UrlHost(backend.host() + "/");
        System.out.println("backend replacement: " + backend.host());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + launcher.getName() + " ==");
        printTexts(activity.getWindow().getDecorView());
        screenshot(activity.getWindow().getDecorView(), new File("target/start-screen.png"));

        String phone = System.getProperty("phone", "13800000000");
        AppCompatActivity caller = Robolectric.setupActivity(AppCompatActivity.class);
        List<String> answers = new ArrayList<>();
        RequestManager.getVerifyCode(caller, RequestManager.CODE_TYPE_LOGIN, phone, new GeneralHttpUiHandler<String>() {
            @Override
            public void onSuccess(AppCompatActivity activity, String result) {
                answers.add("verify code sent to " + phone);
            }
        });
        Waits.until(() -> answers.size() == 1);
        answers.forEach(System.out::println);

        // the login screen: phone, the code from the SMS, agreement, login
        LoginForDevActivity login = Robolectric.setupActivity(LoginForDevActivity.class);
        login.<EditText>findViewById(R.id.login_phone_num_edit).setText(phone);
        login.<EditText>findViewById(R.id.login_verify_code_edit).setText(backend.smsCode(phone));
        login.<CheckBox>findViewById(R.id.cb_contarct).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + LoginForDevActivity.class.getName() + " ==");
        printTexts(login.getWindow().getDecorView());
        screenshot(login.getWindow().getDecorView(), new File("target/start-login.png"));
        login.findViewById(R.id.login_button).performClick();
        Waits.until(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        System.out.println("logged in as " + UserInfo.getInstance().getUserId() + ", toast: " + ShadowToast.getTextOfLatestToast()
                + ", next screen: " + main.getComponent().getClassName());
        backend.stop();
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
