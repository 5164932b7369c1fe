/*
 * Wraps each screen in a shared frame: setContentView(int) installs activity_base, titles its
 * TopBar from getTitle() and inflates the requested layout into base_content. Subclasses call
 * setContentView as usual and get the bar with no extra code.
 */
package com.peldelia.manage.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.manage.R;
import com.peldelia.manage.widget.TopBar;
import com.vondear.rxtools.view.RxToast;

/**
 * Base screen: each screen's layout is placed below a TopBar that shows the screen's title.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected TopBar mTopBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base);
        mTopBar = findViewById(R.id.top_bar);
        mTopBar.setTitle(String.valueOf(getTitle()));
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.base_content), true);
    }

    /**
     * Valid only after setContentView(int), which is where mTopBar is assigned; before that it is
     * null.
     */
    public void hideTopBar() {
        mTopBar.setVisibility(View.GONE);
    }

    public void showToast(String msg) {
        RxToast.showToast(msg);
    }
}
