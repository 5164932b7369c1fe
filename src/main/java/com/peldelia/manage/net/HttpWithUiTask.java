/*
 * A ProgressTask that hands an HttpResult to an HttpUiCallBack. onResultSuccess routes a result to
 * onSuccess or onFailure by its isSucceed flag. onResultException logs the cause message and
 * forwards the throwable to onException. If no handler is given, a default one calls this task's
 * overridable onSuccess and shows failure messages as a Toast. Exceptions thrown by the handler
 * are caught and logged.
 */
package com.peldelia.manage.net;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.manage.net.interfaces.HttpUiCallBack;
import com.vondear.rxtools.RxLogTool;
import com.vondear.rxtools.view.RxToast;

import java.util.concurrent.Executor;

public abstract class HttpWithUiTask<T> extends ProgressTask<HttpResult<T>> {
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

    /**
     * A GeneralHttpUiHandler is bound to this task only if it has no task yet, so a handler shared
     * between tasks stays bound to its first task.
     */
    private void init(HttpUiCallBack<T> uiHandler) {
        if (uiHandler == null) {
            this.mUiHandler = new DefaultHttpUiCallBack();
        } else if (uiHandler instanceof GeneralHttpUiHandler) {
            this.mUiHandler = uiHandler;
            GeneralHttpUiHandler<T> generalUiHandler = (GeneralHttpUiHandler<T>) uiHandler;
            if (generalUiHandler.getBindTask() == null) {
                generalUiHandler.setBindTask(this);
            }
        } else {
            this.mUiHandler = uiHandler;
        }
    }

    @Override
    protected void onResultSuccess(HttpResult<T> result) {
        // The handler runs whether or not the activity is alive, so it may receive null or a
        // finishing activity.
        AppCompatActivity activity = getLivedActivity();
        if (activity == null || activity.isFinishing()) {
            try {
                // result must be non-null. A null result throws NullPointerException inside the
                // try and is only logged.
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
            }

        }
    }

    @Override
    protected void onResultException(Throwable throwable) {
        try {
            if (throwable != null) {
                if (throwable.getCause() != null) {
                    if (throwable.getCause().getMessage() != null) {
                        Log.i("onResultException", "Throwable=" + throwable.getCause().getMessage());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mHasCache is private and never set true in this class, so the handler's onException
        // always runs here.
        if (!mHasCache) {
            AppCompatActivity activity = getLivedActivity();
            try {
                mUiHandler.onException(activity, throwable);
            } catch (Exception e) {
                RxLogTool.e("HttpWithUiTask", e);
            }
        }
    }

    /**
     * Success hook called by the default handler. Override it to receive data when no handler was
     * passed in.
     */
    protected void onSuccess(Context context, T result) {

    }

    private class DefaultHttpUiCallBack extends GeneralHttpUiHandler<T> {

        @Override
        public void onSuccess(AppCompatActivity context, T result) {
            HttpWithUiTask.this.onSuccess(context, result);
        }

        @Override
        public void onFailure(AppCompatActivity context, String msg) {

            // Shows msg as a Toast directly. The base class's null fallback text and its
            // onResponse call are not used on this path.
            RxToast.showToast(msg);
        }
    }
}
