/*
 * Runs a subclass's run() on a background executor and hands the outcome back on the main thread,
 * where finish() calls onResultSuccess or onResultException. One Handler bound to the main looper
 * is shared by every task. Status moves PENDING to RUNNING in start() and to FINISHED in finish().
 * doAgain() sets it back to PENDING and starts again, so a task can be rerun only after it has
 * finished. The activity is held weakly, so a pending task does not keep a closed screen in
 * memory.
 */
package com.peldelia.manage.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.vondear.rxtools.RxLogTool;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ProgressTask<T> {

    private WeakReference<AppCompatActivity> mActivityWeakReference;
    private static Handler sHandler;
    private Executor mExecutor;
    private Runnable mRunnable;
    private Status mStatus = Status.PENDING;

    /**
     * Created lazily on first use, with a check inside a class-level lock so concurrent first
     * callers get one Handler; posts made through it run on the UI thread.
     */
    protected static Handler getHandler() {
        if (sHandler == null) {
            synchronized (ProgressTask.class) {
                if (sHandler == null) {
                    sHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sHandler;
    }

    /**
     * Used when the constructor is given a null executor; the cached pool makes threads on demand,
     * named with a counter starting at 1 ("ProgressTask Thread #1", "#2", ...).
     */
    private static final Executor DEFAULT_THREAD_POOL = Executors.newCachedThreadPool(new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ProgressTask Thread #" + mCount.getAndIncrement());
        }
    });

    public ProgressTask(Context activity) {
        this(activity, null);
    }

    public ProgressTask(Context activity, Executor executor) {
        // The context must really be an AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        mActivityWeakReference = new WeakReference<>((AppCompatActivity) activity);
        if (executor != null) {
            mExecutor = executor;
        } else {
            mExecutor = DEFAULT_THREAD_POOL;
        }
        // Built once and reused by every start(), so a doAgain() rerun calls the same run() on the
        // same task object.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                TaskResult result = new TaskResult();
                // Any Throwable, Errors included, is caught, logged and carried to the main thread
                // as a failure, so the worker thread ends normally.
                try {
                    result.mData = ProgressTask.this.run();
                    result.mState = true;
                } catch (Throwable e) {
                    RxLogTool.e("ProgressTask", e);
                    result.mThrowable = e;
                    result.mState = false;
                }
                // Switches to the main thread so finish() and both result hooks run on the UI
                // thread.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finish(result);
                    }
                });
            }
        };
    }

    public Status getStatus() {
        return mStatus;
    }

    private void finish(TaskResult result) {
        // Status is set before the hooks run, so a hook may call doAgain(), which requires
        // FINISHED.
        mStatus = Status.FINISHED;
        if (result.mState) {
            onResultSuccess(result.mData);
        } else {
            onResultException(result.mThrowable);
        }
        getLivedActivity();
    }

    protected abstract T run() throws Exception;


    public void start() {
        // A task starts only from PENDING; calling start() while it runs or after it finishes
        // throws.
        if (mStatus != Status.PENDING) {
            throw new IllegalStateException("Cannot start task: the task is already running.");
        }
        mStatus = Status.RUNNING;
        getLivedActivity();
        mExecutor.execute(mRunnable);
    }

    protected void doAgain() {
        if (mStatus != Status.FINISHED) {
            throw new IllegalStateException("Cannot do again task:  the task has not finished.");
        }
        // The FINISHED check happens at once, but the reset and restart are posted, so they run on
        // the main thread after the current message.
        getHandler().post(() -> {
            mStatus = Status.PENDING;
            start();
        });
    }

    /**
     * Returns null once the activity has been garbage-collected; callers must check before use.
     */
    protected AppCompatActivity getLivedActivity() {
        if (mActivityWeakReference.get() != null) {
            return mActivityWeakReference.get();
        }
        return null;
    }


    /**
     * Default does nothing; called on the main thread with the Throwable raised by run().
     */
    protected void onResultException(Throwable throwable){

    }

    protected void onResultSuccess(T result){

    }

    /**
     * mState true means mData holds run()'s return value; false means mThrowable holds what it
     * threw.
     */
    private class TaskResult {
        boolean mState;
        T mData;
        Throwable mThrowable;
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED,
    }
}
