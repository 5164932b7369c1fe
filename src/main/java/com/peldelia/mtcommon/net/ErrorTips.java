/*
 * Gson model of an error prompt with content, title, button text and a display mode; the enum's
 * SerializedName values map JSON strings such as "errorPage" to constants.
 */
package com.peldelia.mtcommon.net;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * msg 错误提示信息实体类
 */
public class ErrorTips {

    @SerializedName("content")
    private String content;// 错误提示内容
    @SerializedName("title")
    private String title; // 提示框标题
    @SerializedName("button")
    private String button; // 按钮文本
    @Expose
    private ErrorTipsType type; // 枚举类型

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getButton() {
        return button;
    }

    public ErrorTipsType getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setButton(String button) {
        this.button = button;
    }

    public void setType(ErrorTipsType type) {
        this.type = type;
    }

    /**
     * 提示模式类型枚举值
     */
    public enum ErrorTipsType {
        @SerializedName("default")
        DEFAULT, // 默认提示
        @SerializedName("confirm")
        CONFIRM, // 确认提示
        @SerializedName("errorPage")
        ERROR_PAGE, // 单独页面提示
        /**
         * Maps the JSON value "noticePage", so constant name and wire name differ; unknown strings
         * deserialize to null.
         */
        @SerializedName("noticePage")
        SYS_MAINTAIN, // 系统维护
    }

}
