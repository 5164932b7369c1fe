/*
 * Base UI callback that turns the success, failure and exception hooks of HttpUiCallBack into
 * calls to the four-argument onResponse, showing toasts for errors. Subclasses override onResponse
 * to act on the result, and the state and step codes from StateCode tell which path ran. The tips
 * type chosen in the constructor only decides whether exceptions are toasted.
 */
package com.peldelia.mtcommon.net;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.mtcommon.R;
import com.peldelia.mtcommon.net.interfaces.BaseView;
import com.peldelia.mtcommon.net.interfaces.HttpUiCallBack;
import com.vondear.rxtools.RxTool;
import com.vondear.rxtools.view.RxToast;
import com.zaldeto.httprequest.HttpException;

public abstract class GeneralHttpUiHandler<T> implements HttpUiCallBack<T> {

    private HttpWithUiTask mBindTask;
    private BaseView mBaseView;
    private ErrorTips.ErrorTipsType mTipsType;

    /**
     * Defaults to DEFAULT tips, so exceptions are toasted, and no BaseView.
     */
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
        this.mBaseView = baseView;
        this.mTipsType = type;
    }

    /**
     * 绑定该回调的HttpTask
     */
    public void setBindTask(HttpWithUiTask task) {
        mBindTask = task;
    }

    public HttpWithUiTask getBindTask() {
        return mBindTask;
    }

    /**
     * 默认的返回值处理
     *
     * @param state     请求状态，0为正常，-1为异常
     * @param cmdId     当前操作：2成功处理，3处理出错，4服务器返回错误，5网络异常
     * @param errorTips 错误提示消息
     * @param resultObj 成功时装载请求结果信息
     */
    @Override
    public void onResponse(int state, int cmdId, String errorTips, T resultObj) {

    }

    /**
     * 带返回码的返回值处理
     *
     * @param state
     * @param cmdId
     * @param code
     * @param errorTips
     * @param resultObj
     */
    @Override
    public void onResponse(int state, int cmdId, int code, String errorTips, T resultObj) {

    }

    @Override
    public void onSuccess(final AppCompatActivity baseActivity, T responseObject) {
        // The code-carrying onResponse overload is not called here.
        onResponse(StateCode.HTTP_REQUEST_SUCCESS, StateCode.DECODE_DATA_SUCCESS,
                null, responseObject);
    }

    @Override
    public void onFailure(AppCompatActivity baseActivity, String message) {

        // Failures are toasted whatever the tips type, using a generic data-handling message when
        // message is null; onResponse still receives the original, possibly null, message.
        if (message == null) {
            RxToast.showCustomToast(RxTool.getContext().getString(R.string.data_deal_error));
        } else {
            RxToast.showCustomToast(message);
        }

        onResponse(StateCode.HTTP_REQUEST_SUCCESS, StateCode.HTTP_ERROR_DATA,
                message, null);
    }


    @Override
    public void onException(final AppCompatActivity baseActivity,
                            final Throwable throwable) {
        String errMsg;

        if (throwable instanceof HttpException) {
            // A 401 returns before both onResponse and the toast, so subclasses never hear of it
            // through this handler.
            if (((HttpException) throwable).getHttpStatusCode() == 401) {
                // 401 不在此处提示
                return;
            }
            // Other HTTP errors report HTTP_ERROR with HTTP_NO_DATA and a network-error text.
            errMsg = RxTool.getContext().getString(R.string.net_error);
            onResponse(StateCode.HTTP_ERROR, StateCode.HTTP_NO_DATA,
                    errMsg, null);
        } else {
            // Any non-HTTP throwable, e.g. a parse failure, is reported as a successful request
            // whose decoding failed.
            errMsg = RxTool.getContext().getString(R.string.data_deal_error);
            onResponse(StateCode.HTTP_REQUEST_SUCCESS, StateCode.DECODE_DATA_FAIL,
                    errMsg, null);
        }

        // Only DEFAULT toasts here; CONFIRM, ERROR_PAGE and SYS_MAINTAIN show nothing from this
        // method.
        if (mTipsType == ErrorTips.ErrorTipsType.DEFAULT) {
            // 默认提示
            RxToast.showCustomToast(errMsg);
        }
    }
}
