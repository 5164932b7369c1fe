/*
 * Stand-in for the Tencent IM (TUI) SDK's login config: the app passes it through unchanged.
 */
package com.tencent.qcloud.tuicore;

public class TUILoginConfig {
}
