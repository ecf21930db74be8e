package com.baidu.mgame.onesdk.callbacks;

import java.util.Map;

/**
 * 游戏实现的回调：code 为回调码，msg 为说明；生命周期事件以 Map 给出
 */
public interface OneSDKListener {
    void onCallBack(int code, String msg);

    void onLifeCallBack(int code, Map<String, String> event);
}
