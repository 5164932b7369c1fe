/*
 * An AppCompatButton that adds no behaviour; it has only the (Context, AttributeSet) constructor
 * that layout inflation calls.
 */
package com.peldelia.manage.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's button, used in layouts.
 */
public class CommonButton extends AppCompatButton {

    public CommonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
