/*
 * Opens product pages in two shopping apps by firing an ACTION_VIEW intent with a caller-supplied
 * URI, but only after finding the target package among the installed packages. Two helpers offer
 * other installation checks. checkPackage asks the package manager for the application by name.
 * isAppInstalledByIntent looks up a launch intent and starts the app as its test.
 */
package com.peldelia.manage.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class ThirdPartyMallUtil {

    /**
     * 跳转当当APP
     */
    public static void openDangdang(Context context, String skuUri){
        String packageName = "com.dangdang.buy2";
        // If the package is absent, nothing happens; the intent names no package, so any app that
        // handles the URI may receive it.
        if (isAppInstalledByPackageInstaller(context, packageName)){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(skuUri));
            context.startActivity(intent);
        }
    }

    /**
     * 跳转京东APP
     */
    public static void openJD(Context context, String skuUri){
        String packageName = "com.jingdong.app.mall";
        // Same rule as above: a missing package skips the launch silently.
        if (isAppInstalledByPackageInstaller(context, packageName)){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(skuUri));
            context.startActivity(intent);
        }
    }

    /**
     * 检查应用是否已安装。
     */
    public static boolean checkPackage(Context context, String packageName) {
        // Null or empty names return false without a lookup; an unknown name raises
        // NameNotFoundException, which also maps to false.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            ApplicationInfo info = context.getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 通过启动应用的intent检查应用是否已安装（会启动该应用）。
     */
    private static boolean isAppInstalledByIntent(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            //通常是没有安装。
            return false;
        } else {
            try {
                // A true result means the app was actually launched, not merely found.
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * 在已安装的包列表中查找，检查应用是否已安装。
     */
    private static boolean isAppInstalledByPackageInstaller(Context context, String packageName) {
        // Compares exact package names across the whole installed list, so the cost grows with the
        // number of installed apps.
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : installedPackages) {
            if (info.packageName.equals(packageName)) { return true; }
        }
        return false;
    }
}
