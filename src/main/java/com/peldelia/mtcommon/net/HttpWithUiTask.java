/*
 * Runs an HTTP call as a ProgressTask and sends its HttpResult to a HttpUiCallBack on the main
 * thread: a succeeded result goes to onSuccess with its data, a failed one to onFailure with its
 * message, and a thrown exception to onException. With no callback given, an inner default one
 * forwards successes to the overridable onSuccess hook and shows failures as a toast. Exceptions
 * thrown by the callback itself are logged, not passed on.
 */
package com.peldelia.mtcommon.net;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.mtcommon.BuildConfig;
import com.peldelia.mtcommon.R;
import com.peldelia.mtcommon.net.interfaces.HttpUiCallBack;
import com.vondear.rxtools.RxLogTool;
import com.vondear.rxtools.RxTool;
import com.vondear.rxtools.view.RxToast;

import java.util.concurrent.Executor;

public abstract class HttpWithUiTask<T> extends ProgressTask<HttpResult<T>> {
    /**
     * Never null after construction, because init puts in the default callback when none is given.
     */
    private HttpUiCallBack<T> mUiHandler;
    private boolean mHasCache = false;

    public HttpWithUiTask(Context context) {
        super(context);
        init(null);
    }

    public HttpWithUiTask(Context context, HttpUiCallBack<T> uiHandler) {
        super(context);
        init(uiHandler);
    }

    public HttpWithUiTask(Context context, HttpUiCallBack<T> uiHandler, Executor executor) {
        super(context, executor);
        init(uiHandler);
    }

    private void init(HttpUiCallBack<T> uiHandler) {
        if (uiHandler == null) {
            mUiHandler = new DefaultHttpUiCallBack();
        } else if (uiHandler instanceof GeneralHttpUiHandler) {
            mUiHandler = uiHandler;
            if (((GeneralHttpUiHandler) uiHandler).getBindTask() == null) {
                ((GeneralHttpUiHandler) uiHandler).setBindTask(this);
            }
        } else {
            mUiHandler = uiHandler;
        }
    }

    @Override
    protected void onResultSuccess(HttpResult<T> result) {
        AppCompatActivity activity = getLivedActivity();
        // The callback is called even when the activity is null or finishing, so handlers must
        // accept that. The branches differ only in the debug-build error toast shown when the
        // callback throws with a live activity.
        if (activity == null || activity.isFinishing()) {
            try {
                if (result.isSucceed()) {
                    mUiHandler.onSuccess(activity, result.getData());
                } else {
                    mUiHandler.onFailure(activity, result.getMessage());
                }
            } catch (Exception e) {
                RxLogTool.e("HttpWithUiTask", e);
            }
        } else {
            try {
                if (result.isSucceed()) {
                    mUiHandler.onSuccess(activity, result.getData());
                } else {
                    mUiHandler.onFailure(activity, result.getMessage());
                }
            } catch (Exception e) {
                RxLogTool.e("HttpWithUiTask", e);
                if (BuildConfig.DEBUG) {
                    RxToast.showCustomToast(RxTool.getContext().getString(R.string.data_deal_error));
                }
            }
        }
    }

    /**
     * Reached only through the default callback, with the possibly null activity as context; does
     * nothing unless a subclass overrides it.
     */
    protected void onSuccess(Context context, T data) {
        
    }

    @Override
    protected void onResultException(Throwable throwable) {
        try {
            // The guard skips logging when the throwable, its cause or the cause's message is
            // null.
            if (throwable != null && throwable.getCause() != null && throwable.getCause().getMessage() != null) {
                Log.i("onResultException", "Throwable=" + throwable.getCause().getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onException is called only while mHasCache is false, and gets the throwable as given,
        // which may be null.
        if (!mHasCache) {
            AppCompatActivity activity = getLivedActivity();
            try {
                mUiHandler.onException(activity, throwable);
            } catch (Exception e) {
                RxLogTool.e("HttpWithUiTask", e);
                if (BuildConfig.DEBUG) {
                    RxToast.showCustomToast(RxTool.getContext().getString(R.string.data_deal_error));
                }
            }
        }
    }

    /**
     * Used when no callback is passed; it inherits onException from GeneralHttpUiHandler.
     */
    private class DefaultHttpUiCallBack extends GeneralHttpUiHandler<T> {

        @Override
        public void onSuccess(AppCompatActivity activity, T data) {
            HttpWithUiTask.this.onSuccess(activity, data);
        }

        @Override
        public void onFailure(AppCompatActivity activity, String message) {
            RxToast.showToast(message);
        }
    }

}
