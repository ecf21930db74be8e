/*
 * Builds the String maps that describe lifecycle events: each holds the event name under "event",
 * and each overload adds its further values under fixed keys such as uid, orderId and money.
 */
package com.baidu.mgame.onesdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 生命周期事件的 Map：事件名在 event 下，其余各值各有其键
 */
public class OneSDKManager {
    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key, and a repeated key keeps its later value.
     */
    private static Map<String, String> build(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static Map<String, String> buildEventMap(String event) {
        return build("event", event);
    }

    public static Map<String, String> buildLoginChannelMap(String event, String uid, String token) {
        return build("event", event, "uid", uid, "token", token);
    }

    public static Map<String, String> buildPayChannelMap(String event, String uid) {
        return build("event", event, "uid", uid);
    }

    public static Map<String, String> buildPayChannelMap(String event, String uid, String code, String message) {
        return build("event", event, "uid", uid, "code", code, "message", message);
    }

    /**
     * Differs from the six-value overload only by leaving out appId; callers pick one by argument
     * count, since every parameter is a String.
     */
    public static Map<String, String> buildPayChannelMap(String event, String uid, String orderId, String money,
                                                         String productName) {
        return build("event", event, "uid", uid, "orderId", orderId, "money", money, "productName", productName);
    }

    public static Map<String, String> buildPayChannelMap(String event, String uid, String orderId, String money,
                                                         String appId, String productName) {
        return build("event", event, "uid", uid, "orderId", orderId, "money", money, "appId", appId,
                "productName", productName);
    }
}
