/*
 * Converts an amount in fen to a yuan string with a chosen number of decimals.
 */
package com.baidu.mgame.onesdk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UtilTool {
    /**
     * 分转元，如 "600", 2 得 "6.00"
     */
    public static String fromFenToYuan(String fen, int scale) {
        // E.g. "1005" with scale 1 gives 10.05, rounded half up to "10.1".
        return new BigDecimal(fen).movePointLeft(2).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
