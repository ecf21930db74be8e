/*
 * Holds the state a channel subclass shares with the game and supplies the services each channel
 * uses: privacy consent, server calls, an order history and an H5 page. The public init stores the
 * activity, the game's parameters and its listener before it calls the subclass's own init, so
 * every other method here needs it to have run first. Consent and history live in the private
 * SharedPreferences file "onesdk". Server calls all go through post, which hands each answer back
 * to the main thread, and loginOneSDKError and payOneSDKError turn failures into game callbacks 12
 * and 33.
 */
package com.baidu.mgame.onesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.baidu.mgame.onesdk.callbacks.OneSDKPopupCallBack;
import com.baidu.mgame.onesdk.callbacks.OneSdkHttpListener;
import com.baidu.mgame.onesdk.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 渠道类的基类：保存游戏的参数与回调，提供隐私协议、服务端接口、历史记录等公共功能
 */
public abstract class OneSDKAbstract {
    private static final String TAG = "OneSDKAbstract";
    private static final String PREFS = "onesdk";
    /**
     * One cached pool for all instances: each request runs on a new or reused thread, so answers
     * to requests sent together can arrive in any order.
     */
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    /**
     * Null until init; preferences, the privacy dialog and the WebView all use it.
     */
    protected Activity activity;
    /** 游戏的初始化参数，含 appKey */
    protected Map<String, String> data;
    /**
     * Read here only by loadingH5webAfterLogin, which sends this and userId as the token and uid
     * query parameters.
     */
    protected String token;
    protected String userId;
    /**
     * Private, so subclasses reach the game only through onCallBack and onLifeCallBack; calling
     * either before init throws NullPointerException.
     */
    private OneSDKListener listener;

    /**
     * 游戏调用的初始化入口
     */
    public void init(Activity activity, Map<String, String> data, OneSDKListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
        // Runs after the three fields are set, so the subclass's init can already use them.
        init();
    }

    public abstract void init();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public abstract String getSdkChannel();

    public abstract String getSubSdkChannel();

    public abstract String getSdkVersion();

    protected void onCallBack(int code, String msg) {
        listener.onCallBack(code, msg);
    }

    protected void onLifeCallBack(int code, Map<String, String> event) {
        listener.onLifeCallBack(code, event);
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 隐私协议：已同意过则直接回调，否则弹窗询问；同意后记下并回调，拒绝则退出
     */
    protected void initPopConfig(final OneSDKPopupCallBack callBack) {
        if (preferences().getBoolean("privacyAgreed", false)) {
            callBack.initPopupCallBack();
            return;
        }
        // Not cancelable, so the back key can't close the dialog without an answer.
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意用户协议与隐私政策后开始游戏")
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes to disk in the background but updates the in-memory value
                        // at once, so a second init in the same process skips the dialog.
                        preferences().edit().putBoolean("privacyAgreed", true).apply();
                        callBack.initPopupCallBack();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is stored on refusal, so the next start asks again, and the
                        // callback is not reached.
                        activity.finish();
                    }
                })
                .show();
    }

    protected void sessionVerification(Map<String, String> params, OneSdkHttpListener httpListener) {
        post("sessionVerification", params, httpListener);
    }

    protected void syncOrderNoNetWork(Map<String, String> params, OneSdkHttpListener httpListener) {
        post("syncOrderNo", params, httpListener);
    }

    protected void reportDeviceInfo(String pushToken) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", Config.appId);
        params.put("pushToken", pushToken);
        params.put("model", Build.MODEL);
        // Both outcomes are only logged through LogUtils.d, so they show only while debug output
        // is on; a null pushToken or appId is left out of the form by post.
        post("reportDeviceInfo", params, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String result) {
                LogUtils.d(TAG, "reportDeviceInfo success: " + result);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.d(TAG, "reportDeviceInfo fail. code: " + code + " errorMessage: " + msg);
            }
        });
    }

    /**
     * 服务端的日志开关，返回 1 时打开调试日志
     */
    protected void isOpenLogCos(String appId) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        post("isOpenLogCos", params, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String result) {
                // Only a 200 answer gets here; a body of "1" after trimming turns the flag on, and
                // any other, such as "0" or "", turns it off.
                LogUtils.isOpenLogCos = "1".equals(result.trim());
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.d(TAG, "isOpenLogCos fail. code: " + code + " errorMessage: " + msg);
            }
        });
    }

    /**
     * 在后台线程以表单 POST 到 Config.baseUrl 下的接口，结果回到主线程
     */
    private void post(final String endpoint, final Map<String, String> params, final OneSdkHttpListener httpListener) {
        // Bound to the main looper whatever thread calls post, so both listener methods run on the
        // main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // A null value drops the whole pair rather than sending an empty one:
                        // {appId=null, model=X} becomes "model=X".
                        if (entry.getValue() == null) continue;
                        // '&' goes only between pairs, in HashMap order; {a=1, b=x y} gives
                        // "a=1&b=x+y", since URLEncoder turns a space into '+'.
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(Config.baseUrl + endpoint).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the stream finishes the request body before getResponseCode waits
                    // for the answer.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes("UTF-8"));
                    }
                    code = connection.getResponseCode();
                    // HttpURLConnection throws from getInputStream on codes of 400 and above, so
                    // those bodies come from the error stream and the server's message, e.g.
                    // "uapi_key is missing", still reaches onError.
                    body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                } catch (IOException e) {
                    // Any I/O failure, including a malformed baseUrl or a refused connection,
                    // becomes code -1 with the exception text as the message.
                    code = -1;
                    body = e.toString();
                }
                final int httpCode = code;
                final String result = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only exactly 200 counts as success; 201, 204 and -1 all go to onError.
                        if (httpCode == 200) {
                            httpListener.onResponse(httpCode, result);
                        } else {
                            httpListener.onError(httpCode, result);
                        }
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null; that reads as an empty string.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Bytes are collected whole and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 4096-byte reads stays intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    protected void loginOneSDKError(int code, String msg) {
        // E.g. (400, "uapi_key is missing") gives "login fail 400 uapi_key is missing";
        // payOneSDKError uses the same format under code 33.
        onCallBack(12, "login fail " + code + " " + msg);
    }

    protected void payOneSDKError(int code, String msg) {
        onCallBack(33, "pay fail " + code + " " + msg);
    }

    /**
     * 在 SharedPreferences 的历史列表末尾追加一条记录
     */
    protected void saveHistory(String type, String orderNo, String money, String uid) {
        try {
            // Reads, appends to and writes back the whole array on each call; a stored value that
            // isn't a JSON array lands in the catch and nothing is saved.
            JSONArray history = new JSONArray(preferences().getString("history", "[]"));
            history.put(new JSONObject().put("type", type).put("orderNo", orderNo).put("money", money)
                    .put("uid", uid).put("time", System.currentTimeMillis()));
            preferences().edit().putString("history", history.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * H5 游戏登录后，在 WebView 中打开 Config.h5Url，带上 uid 与 token
     */
    protected void loadingH5webAfterLogin() {
        // Native games leave h5Url empty, so this returns without touching the layout.
        if (Config.h5Url == null || Config.h5Url.isEmpty()) return;
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Each call adds a new full-screen WebView; the builder percent-encodes uid and token
        // before appending them to h5Url's query.
        webView.loadUrl(Uri.parse(Config.h5Url).buildUpon().appendQueryParameter("uid", userId)
                .appendQueryParameter("token", token).build().toString());
    }
}
