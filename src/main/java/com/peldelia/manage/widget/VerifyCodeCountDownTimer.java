/*
 * Countdown for a resend button: creating it disables the button and shows the total seconds, and
 * start() must still be called. Each tick shows the seconds left, and onFinish re-enables the
 * button with the resend text. The button is held weakly, so ticks after it is collected do
 * nothing.
 */
package com.peldelia.manage.widget;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.peldelia.manage.R;

import java.lang.ref.WeakReference;

public class VerifyCodeCountDownTimer extends CountDownTimer {
    private WeakReference<TextView> wrTextView;

    public VerifyCodeCountDownTimer(long millisInFuture, long countDownInterval,TextView btn) {
        super(millisInFuture, countDownInterval);
        btn.setEnabled(false);
        // Integer division drops the remainder: 60000 ms shows 60, and a tick at 59400 ms shows
        // 59.
        btn.setText(millisInFuture / 1000+ btn.getResources().getString(R.string.second_resend));
        wrTextView = new WeakReference<TextView>(btn);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        TextView btnVerify = wrTextView.get();
        if (btnVerify != null) {
            btnVerify.setText(millisUntilFinished / 1000 + wrTextView.get().getResources().getString(R.string.second_resend));
        }
    }

    @Override
    public void onFinish() {
        TextView btnVerify = wrTextView.get();
        if (btnVerify != null) {
            btnVerify.setEnabled(true);
            btnVerify.setText(R.string.resend);
        }
    }
}
