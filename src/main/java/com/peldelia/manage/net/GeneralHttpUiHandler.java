/*
 * Base HttpUiCallBack that turns success, failure and exception callbacks into one onResponse call
 * carrying a status and sub-status from StateCode. It also shows a Toast for failures and for most
 * exceptions. Subclasses override onResponse to react, since the default overloads do nothing.
 * HttpWithUiTask binds itself here through setBindTask when this handler is passed to it.
 */
package com.peldelia.manage.net;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.manage.R;
import com.peldelia.manage.net.interfaces.BaseView;
import com.peldelia.manage.net.interfaces.HttpUiCallBack;
import com.vondear.rxtools.RxTool;
import com.vondear.rxtools.view.RxToast;
import com.zaldeto.httprequest.HttpException;

/**
 * 描述 :网络请求封装类,用于组合各种请求状态回调
 */
public abstract class GeneralHttpUiHandler<T> implements HttpUiCallBack<T> {
    private HttpWithUiTask mBindTask;
    private BaseView mBaseView;
    //错误提示类型
    private ErrorTips.ErrorTipsType mTipsType;

    @Override
    public void onResponse(int status, int subStatus, String msg, T data) {
    }

    @Override
    public void onResponse(int status, int subStatus, int errorCode, String msg, T data) {
    }


    public GeneralHttpUiHandler() {
        this(ErrorTips.ErrorTipsType.DEFAULT, null);
    }

    public GeneralHttpUiHandler(ErrorTips.ErrorTipsType type) {
        this(type, null);
    }

    public GeneralHttpUiHandler(BaseView baseView) {
        this(ErrorTips.ErrorTipsType.DEFAULT, baseView);
    }

    /**
     * baseView may be null. Only the DEFAULT tips type makes onException show a Toast.
     */
    public GeneralHttpUiHandler(ErrorTips.ErrorTipsType type, BaseView baseView) {
        mBaseView = baseView;
        mTipsType = type;
    }


    public void setBindTask(HttpWithUiTask mBindTask) {
        this.mBindTask = mBindTask;
    }

    public HttpWithUiTask getBindTask() {
        return mBindTask;
    }

    @Override
    public void onSuccess(AppCompatActivity activity, T t) {
        onResponse(StateCode.HTTP_REQUEST_SUCCESS, StateCode.DECODE_DATA_SUCCESS, null, t);
    }

    @Override
    public void onFailure(AppCompatActivity activity, String msg) {
        if (msg == null) {
            // The fallback text is used only for the Toast; onResponse below still gets msg as it
            // was passed.
            RxToast.showCustomToast(RxTool.getContext().getString(R.string.data_deal_error));
        } else {
            RxToast.showCustomToast(msg);
        }
        // A server-side failure; msg may be null.
        onResponse(StateCode.HTTP_REQUEST_SUCCESS, StateCode.HTTP_ERROR_DATA, msg, null);
    }


    @Override
    public void onException(AppCompatActivity activity, Throwable throwable) {
        String msg;
        if (throwable instanceof HttpException) {
            HttpException e = (HttpException) throwable;
            // A 401 returns before any onResponse call or Toast, so unauthorized responses produce
            // no callback here.
            if (e.getHttpStatusCode() == 401) {
                return;
            } else {
                msg = RxTool.getContext().getString(R.string.net_error);
                // An HTTP error other than 401.
                onResponse(StateCode.HTTP_ERROR, StateCode.HTTP_NO_DATA, msg, null);
            }
        } else {
            msg = RxTool.getContext().getString(R.string.data_deal_error);
            // Any non-HTTP error, such as a parse error.
            onResponse(StateCode.HTTP_REQUEST_SUCCESS, StateCode.DECODE_DATA_FAIL, msg, null);
        }
        // onFailure always shows a Toast, but onException shows one only when the tips type is
        // DEFAULT.
        if (mTipsType == ErrorTips.ErrorTipsType.DEFAULT) {
            RxToast.showCustomToast(msg);
        }
    }


}
