/*
 * Stand-in for the Tencent IM (TUI) SDK's light-themed base screen: a plain AppCompatActivity.
 */
package com.tencent.qcloud.tuikit.timcommon.component.activities;

import androidx.appcompat.app.AppCompatActivity;

public class BaseLightActivity extends AppCompatActivity {
}
