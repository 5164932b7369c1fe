/*
 * Persistent session singleton: getInstance() loads it once from JSON in SharedPreferences or
 * starts empty, and each setter rewrites the whole object as JSON. Gson maps fields by name, so
 * renaming a field makes previously saved values load as defaults.
 */
package com.peldelia.manage.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.peldelia.manage.PeldeliaApplication;

/**
 * The signed-in user, one instance kept as JSON in the SharedPreferences "userInfo"; every
 * setter stores it at once.
 */
public class UserInfo {
    private static final String PER_USER_MODEL = "per_user_model";
    /**
     * Static, so Gson leaves it out of the stored JSON.
     */
    private static UserInfo sUserInfo;

    private String token;
    private String userId;
    private String userSig;
    private String avatar;
    private String name;
    private String phone;
    /**
     * Stored as a plain int, so it is 0 when never set.
     */
    private int sdkAppId;
    private boolean autoLogin;
    private boolean debugLogin;

    public static synchronized UserInfo getInstance() {
        if (sUserInfo == null) {
            // getString yields null when nothing was saved, and Gson returns null for null input;
            // the next check turns that case into a fresh empty instance.
            sUserInfo = new Gson().fromJson(preferences().getString(PER_USER_MODEL, null), UserInfo.class);
            if (sUserInfo == null) {
                sUserInfo = new UserInfo();
            }
        }
        return sUserInfo;
    }

    private static SharedPreferences preferences() {
        return PeldeliaApplication.instance().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    private void save() {
        // The whole object is serialized on each call, so three setters in a row write three full
        // snapshots; apply() does the disk write in the background.
        preferences().edit().putString(PER_USER_MODEL, new Gson().toJson(this)).apply();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        save();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        save();
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
        save();
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
        save();
    }

    public void setName(String name) {
        this.name = name;
        save();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        save();
    }

    public void setSdkAppId(int sdkAppId) {
        this.sdkAppId = sdkAppId;
        save();
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        save();
    }

    public void setDebugLogin(boolean debugLogin) {
        this.debugLogin = debugLogin;
        save();
    }
}
