/*
 * Gson model of an error prompt: content, title and button text, plus a type that chooses how the
 * prompt is shown. The enum maps the JSON names default, confirm, errorPage and noticePage to its
 * constants.
 */
package com.peldelia.manage.net;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorTips {

    @SerializedName(value = "content")
    private String content;

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "button")
    private String button;

    @Expose()
    private ErrorTipsType type;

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

    public enum ErrorTipsType {
        @SerializedName("default")
        DEFAULT,

        //需要根据交互弹窗
        @SerializedName("confirm")
        CONFIRM,

        //跳转异常页面
        @SerializedName("errorPage")
        ERROR_PAGE,

        //维护页
        @SerializedName("noticePage")
        SYS_MAINTAIN;
    }
}
