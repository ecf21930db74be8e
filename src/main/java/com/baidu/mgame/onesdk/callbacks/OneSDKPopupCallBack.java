/*
 * Called once the privacy agreement is accepted, now or on an earlier start.
 */
package com.baidu.mgame.onesdk.callbacks;

/**
 * 隐私协议同意后的回调
 */
public interface OneSDKPopupCallBack {
    void initPopupCallBack();
}
