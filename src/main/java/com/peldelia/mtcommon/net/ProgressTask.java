/*
 * Runs a subclass's run() on a background executor and delivers the outcome on the main thread to
 * onResultSuccess or onResultException. Status moves from PENDING to RUNNING in start and to
 * FINISHED just before the result callback; doAgain puts a finished task back to PENDING and
 * starts it again. The activity is held weakly, so getLivedActivity returns null once it has been
 * collected.
 */
package com.peldelia.mtcommon.net;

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

/**
 * 任务进度控制.
 *
 */
public abstract class ProgressTask<T> {

    public enum Status {
        /**
         * Indicates that the task has not been started
         */
        PENDING,
        /**
         * running
         */
        RUNNING,
        /**
         * finished
         */
        FINISHED
    }

    /**
     * Shared by every task without its own executor; idle threads are reused and new ones are
     * named ProgressTask Thread #1, #2 and so on.
     */
    private static final Executor DEFAULT_THREAD_POOL = Executors.newCachedThreadPool(
            new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    return new Thread(r, "ProgressTask Thread #" + mCount.getAndIncrement());
                }
            });
    private Runnable mRunnable;
    private Executor mExecutor;
    private Status mStatus = Status.PENDING;
    private WeakReference<AppCompatActivity> mActivityWeakReference;
    private static Handler sHandler;

    protected static Handler getHandler() {
        // Lazily creates one main-looper Handler shared by all tasks; the second null check inside
        // the lock keeps two threads from both creating one.
        if (sHandler == null) {
            synchronized (ProgressTask.class) {
                if (sHandler == null) {
                    sHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sHandler;
    }

    public ProgressTask(Context context) {
        this(context, null);
    }


    public ProgressTask(Context context, Executor executor) {
        // Any Context that is not an AppCompatActivity makes this cast throw ClassCastException.
        mActivityWeakReference = new WeakReference<>((AppCompatActivity) context);
        if (executor != null) {
            mExecutor = executor;
        } else {
            mExecutor = DEFAULT_THREAD_POOL;
        }
        mRunnable = new Runnable() {
            @Override
            public void run() {
                final TaskResult result = new TaskResult();
                // Catching Throwable means errors from run() also end in onResultException instead
                // of escaping on the pool thread.
                try {
                    result.mData = ProgressTask.this.run();
                    result.mState = true;
                } catch (Throwable throwable) {
                    RxLogTool.e("ProgressTask", throwable);
                    result.mThrowable = throwable;
                    result.mState = false;
                }
                // Posting to the main looper makes both result callbacks run on the UI thread,
                // whichever executor did the work.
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

    private void finish(TaskResult taskResult) {
        // Set before the callbacks, so a callback may call doAgain, which requires FINISHED.
        mStatus = Status.FINISHED;
        if (taskResult.mState) {
            onResultSuccess(taskResult.mData);
        } else {
            onResultException(taskResult.mThrowable);
        }
        getLivedActivity();
    }

    public void start() {
        // A task starts once per PENDING state; a second start without doAgain throws.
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
        // Reset and restart are posted, so they run after the current main-thread callback
        // returns.
        getHandler().post(() -> {
            mStatus = Status.PENDING;
            start();
        });
    }

    protected abstract T run() throws Exception;

    protected void onResultSuccess(T data) {
    }

    protected void onResultException(Throwable throwable) {
    }


    private class TaskResult {
        T mData;
        boolean mState;
        Throwable mThrowable;
    }

    protected AppCompatActivity getLivedActivity() {
        if (mActivityWeakReference.get() != null) {
            return mActivityWeakReference.get();
        }
         return null;
    }

}
