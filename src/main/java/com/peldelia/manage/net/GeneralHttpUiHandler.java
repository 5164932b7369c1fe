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

    /**
     * These are no-op hooks; subclasses override them to receive the status codes passed below.
     */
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
        // Code 2 marks success.
        onResponse(0, 2, null, t);
    }

    @Override
    public void onFailure(AppCompatActivity activity, String msg) {
        if (msg == null) {
            RxToast.showCustomToast(RxTool.getContext().getString(R.string.data_deal_error));
        } else {
            RxToast.showCustomToast(msg);
        }
        // Code 4 marks a server-side failure, and msg may be null.
        onResponse(0, 4, msg, null);
    }


    @Override
    public void onException(AppCompatActivity activity, Throwable throwable) {
        String msg;
        if (throwable instanceof HttpException) {
            HttpException e = (HttpException) throwable;
            // A 401 returns early, with no toast and no onResponse, so callers never hear about
            // it.
            if (e.getHttpStatusCode() == 401) {
                return;
            } else {
                msg = RxTool.getContext().getString(R.string.net_error);
                // Code 5 with status -1 marks an HTTP error other than 401.
                onResponse(-1, 5, msg, null);
            }
        } else {
            msg = RxTool.getContext().getString(R.string.data_deal_error);
            // Code 3 marks any non-HTTP error, such as a parse error.
            onResponse(0, 3, msg, null);
        }
        // Only the DEFAULT tips type shows a toast; the other types leave the message to the
        // caller.
        if (mTipsType == ErrorTips.ErrorTipsType.DEFAULT) {
            RxToast.showCustomToast(msg);
        }
    }


}
