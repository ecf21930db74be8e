/*
 * Receives server answers from OneSDKAbstract.post; code is -1 when the request itself failed.
 */
package com.baidu.mgame.onesdk.callbacks;

/**
 * 服务端接口的回调，在主线程执行：200 走 onResponse，其余走 onError
 */
public interface OneSdkHttpListener {
    void onResponse(int code, String result);

    void onError(int code, String msg);
}
