/*
 * Custom title bar that inflates layout_topbar into itself and manages three slots. The left and
 * right slots each hold one generated TextView button at a time. The center slot shows the text
 * title, the image title or one custom view. Every constructor ends in the three-argument one,
 * which stores the context before initViews and the button builders use it. Top padding equal to
 * the status bar height keeps the bar's content below the status bar.
 */
package com.peldelia.manage.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldelia.manage.R;
import com.vondear.rxtools.RxBarTool;

public class TopBar extends LinearLayout {
    
    /**
     * Slots found in the inflated layout; left and right are emptied each time a button is set
     * there.
     */
    private LinearLayout mLeft;
    private LinearLayout mCenter;
    private LinearLayout mRight;

    private TextView mTvTitle;
    private ImageView mIvTitle;
    /**
     * Custom view last passed to setCenterView, or null; the title setters only hide it, they do
     * not detach it.
     */
    private View mCenterView;
    private Context mContext;

    
    public TopBar(Context context) {
        this(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 加载布局文件
        mContext=context;
        // Inflating with this as root attaches the layout's views to the bar, so initViews must
        // run afterwards or its findViewById lookups return null.
        LayoutInflater.from(context).inflate(R.layout.layout_topbar, this);
        initViews();
    }

    private void initViews() {
        mLeft = findViewById(R.id.left);
        mRight = findViewById(R.id.right);
        mCenter = findViewById(R.id.center);
        mTvTitle = findViewById(R.id.tv_title);
        mIvTitle = findViewById(R.id.iv_title);
        setBackgroundColor(getResources().getColor(R.color.white));
        // 顶部留出状态栏高度
        setPadding(0,RxBarTool.getStatusBarHeight(mContext),0,0);
    }

    public TextView setLeftButton(int resId) {
        // Empty text means the button shows only the image.
        return setLeftButton("", resId);
    }

    public TextView setLeftButton(String text, int resId) {
        TextView tv = newButton(text, resId);
        mLeft.removeAllViews();
        mLeft.addView(tv);
        return tv;
    }
    /**
     * Builds a text-only right button, like newButton without the drawable step, and replaces any
     * existing right button.
     */
    public TextView setTextRightButton(String text) {
        TextView tv = new TextView(mContext);//创建新的TextView
        //设置按钮宽高
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //设置按钮居中
        params.gravity = Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(params);
        //设置按钮文字居中
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // Null or empty text sets the text size to 0 so no text height is taken; otherwise the
        // text is white at 16sp.
        if (text == null || "".equals(text)) {
            tv.setTextSize(0);
        } else {
            tv.setTextColor(Color.WHITE);
            tv.setText(text);
            tv.setTextSize(16);
        }
        mRight.removeAllViews();//移除掉mRight所有的子控件
        mRight.addView(tv);
        return tv;
    }


    /**
     * 设置右侧按钮
     *
     * @param resId 右侧按钮图片的资源ID
     */
    public TextView setRightButton(int resId) {
        return setRightButton("", resId);
    }
    public TextView setRightButton(String text) {
        // -1 fails the resId > 0 check in newButton, so no image is added.
        return setRightButton(text, -1);
    }

    /**
     * 设置右侧按钮
     *
     * @param text 右侧按钮显示的文字
     */
    public TextView setRightButton(String text, int resId) {
        TextView tv = newButton(text, resId);
        mRight.removeAllViews();//移除掉mRight所有的子控件
        mRight.addView(tv);
        return tv;
    }

    /**
     * Shared builder for the left and right buttons: a wrap-content TextView centered vertically
     * in its slot.
     */
    private TextView newButton(String text, int resId) {
        TextView tv = new TextView(mContext);//创建新的TextView
        //设置按钮宽高
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //设置按钮居中
        params.gravity = Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(params);
        //设置按钮文字居中
        tv.setGravity(Gravity.CENTER_VERTICAL);
        if (text == null || "".equals(text)) {
            tv.setTextSize(0);
        } else {
            tv.setTextColor(Color.WHITE);
            tv.setText(text);
            tv.setTextSize(16);
        }

        // Only a positive resId loads a drawable. Bounds are set from its minimum size because
        // setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws with the bounds it
        // is given. The image is placed above the text.
        if (resId > 0) {
            Drawable drawable = ContextCompat.getDrawable(mContext, resId);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
                    .getMinimumHeight());
            tv.setCompoundDrawables(null, drawable, null, null);
        }
        return tv;
    }

    /**
     * 设置标题
     *
     * @param text 标题显示的文字
     */
    public TextView setTitle(String text) {
        // The custom center view stays attached but hidden, and a later setCenterView still
        // removes it.
        if (mCenterView != null) {
            mCenterView.setVisibility(GONE);
        }
        mIvTitle.setVisibility(GONE);
        mTvTitle.setVisibility(VISIBLE);
        mTvTitle.setText(text);
        return mTvTitle;
    }

    /**
     * 设置标题
     *
     * @param resId 标题图片资源ID
     */
    public ImageView setImageTitle(int resId) {
        // Mirrors setTitle, leaving only the image title visible.
        if (mCenterView != null) {
            mCenterView.setVisibility(GONE);
        }
        mTvTitle.setVisibility(GONE);
        mIvTitle.setVisibility(VISIBLE);
        mIvTitle.setImageResource(resId);
        return mIvTitle;
    }

    /**
     * 返回中间部分的视图
     */
    public LinearLayout getCenter() {
        // Views added directly to this layout are not tracked in mCenterView, so setCenterView and
        // the title setters leave them alone.
        return mCenter;
    }

    /**
     * 设置中间部分的视图
     */
    public void setCenterView(View view) {
        // The earlier custom view leaves the slot, so the new one replaces it.
        if (mCenterView != null) {
            mCenter.removeView(mCenterView);
        }
        // Remembered so that a later setCenterView can remove this view and the title setters can
        // hide it.
        mCenterView = view;
        mCenter.addView(view);
        // Both built-in titles are hidden so only the custom view shows, until setTitle or
        // setImageTitle hides it again.
        mIvTitle.setVisibility(GONE);
        mTvTitle.setVisibility(GONE);
    }

    /**
     * 返回左边部分的视图
     */
    public LinearLayout getLeftLayout() {
        return mLeft;
    }

    /**
     * 返回右边部分的视图
     */
    public LinearLayout getRightLayout() {
        return mRight;
    }
}
