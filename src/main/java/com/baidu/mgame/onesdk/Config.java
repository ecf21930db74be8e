package com.baidu.mgame.onesdk;

/**
 * 游戏在 init 之前设置的参数
 */
public class Config {
    public static String appId;
    /** Base64 的 X.509 RSA 公钥，用于校验支付签名 */
    public static String IAP_PUBLIC_KEY;
    public static String umengAppKey;
    public static String channelName;
    public static boolean debugMode = false;
    public static boolean openPush = false;
    /** 0：需要登录才能支付 */
    public static int isNetGame = 0;
    /** OneSDK 服务端地址，以 / 结尾，接口名直接拼在后面 */
    public static String baseUrl = "http://127.0.0.1:8080/";
    /** H5 游戏的主页面，原生游戏为空 */
    public static String h5Url = "";

    public static final String sdkChannel = "huawei";
    public static final String sdkVersion = "1.0.0";
}
