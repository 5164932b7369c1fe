/*
 * Contract for a screen that can show loading, empty, exception, network-error, board and error
 * states, each with a listener to attach.
 */
package com.peldelia.manage.net.interfaces;

import android.view.View;

public interface BaseView {

    //基类view层方法
    void showLoading();
    void hideLoading();
    void showEmpty(String msg, View.OnClickListener listener);
    void showException(String msg, View.OnClickListener listener);
    void showNetError(View.OnClickListener listener);
    void showBoard(String msg,View.OnClickListener listener);
    void showError(String msg,View.OnClickListener listener);
}
