/*
 * Connects a game to HMS games, account, in-app purchase, push and update services through a
 * single OneSDK instance. Startup runs in order: init shows the privacy popup, its callback checks
 * permissions, then initHMS, whose success runs enterGame to report init, start Umeng analytics,
 * check for updates and optionally fetch a push token. Login tries silent sign-in and falls back
 * to an explicit sign-in screen whose result returns through onActivityResult. It then fetches the
 * player and verifies the session with the server, which fills token, userId and onesdkUid.
 * Payment syncs an order with the server, looks up the product, launches the purchase screen and,
 * on the activity result, verifies the signature before notifying the game; queryOrderDetail
 * replays purchases left unconsumed. The fields cpOrderNo, money, productName, oneSDKOrderId and
 * extendInfo carry the latest order across these asynchronous steps.
 */
package com.baidu.mgame.onesdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mgame.onesdk.callbacks.OneSDKPopupCallBack;
import com.baidu.mgame.onesdk.callbacks.OneSdkHttpListener;
import com.baidu.mgame.onesdk.crash.CrashManager;
import com.baidu.mgame.onesdk.model.UmengModel;
import com.baidu.mgame.onesdk.permissions.PermissionUtils;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.UtilTool;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.jos.AntiAddictionCallback;
import com.huawei.hms.jos.AppParams;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.push.HmsMessaging;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.utils.ResourceLoaderUtil;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSDK extends OneSDKAbstract {
    /**
     * TAG用于输入LOG日志
     */
    private static final String TAG = "OneSDK";
    /**
     * Login and payment logs get their own tags, "OneSDK-LOGIN" and "OneSDK-PAY", so each flow can
     * be filtered on its own.
     */
    private static final String TAG_LOGIN = TAG + "-LOGIN";
    private static final String TAG_PAY = TAG + "-PAY";


    /**
     * Request code for the explicit sign-in screen; onActivityResult matches it and routes the
     * result to handleSignInResult.
     */
    private static final int SIGN_IN_INTENT = 3000;
    /**
     * Request code passed to startResolutionForResult when the purchase screen opens;
     * onActivityResult matches it and parses a PurchaseResultInfo from the returned intent.
     */
    private static final int CHANNEL_PAY_CODE = 6666;
    /**
     * payType for a purchase made in this session. Failures are reported to the game, and the
     * success notice is built from the cached order fields.
     */
    private static final int NORMAL_PAY_TYPE = 1;
    /**
     * payType for purchases replayed by queryOrderDetail. Failures stay silent, and the order id
     * is read back from the purchase's developer payload instead of the cached fields.
     */
    private static final int AGAIN_PAY_TYPE = 2;


    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still build only one
     * object.
     */
    private static OneSDK mInstance;

    /**
     * 定义单例
     **/
    public static synchronized OneSDK getInstance() {
        if (mInstance == null)
            mInstance = new OneSDK();
        return mInstance;
    }

    /**
     * Set only after server session verification succeeds, and cleared on a verification error or
     * logout. While it is false, pay refuses to continue unless Config.isNetGame is nonzero.
     */
    private boolean isLogined = false;// 登录状态，true已登录，false未登录

    /**
     * Both openLogin and pay overwrite this from the caller's map. The ext sent during
     * verification is therefore from the latest openLogin, and the one echoed on payment success
     * is from the latest pay.
     */
    private String extendInfo;// 透传的扩展字段
    /**
     * Uid issued by the server during session verification. It starts empty, so a pay allowed
     * before login through isNetGame sends an empty userId.
     */
    private String onesdkUid = "";

    /**
     * Order id returned by syncOrderNoNetWork for the current pay. It goes into the purchase
     * payload and the success notice, and is reported by several failure callbacks.
     */
    private String oneSDKOrderId;
    /**
     * Amount in fen as text, taken through String.valueOf of the caller's money entry, so a
     * missing entry becomes the string "null".
     */
    private String money;
    /**
     * The game's own order number for the current pay. It is echoed back as gameTradeNo and saved
     * in the pay history on success.
     */
    private String cpOrderNo;
    private String productName;


    /**
     * HMS setup waits for the privacy popup callback and then for every must-have permission. The
     * permissions are either already held here or granted later through
     * onRequestPermissionsResult.
     */
    @Override
    public void init() {

        //popUpPrivacy
        initPopConfig(new OneSDKPopupCallBack() {
            @Override
            public void initPopupCallBack() {
                // Binds the permission helper to the current activity before the static check and
                // request calls below use it.
                PermissionUtils.getInstance(activity);
                // If all required permissions are already held, setup continues straight to HMS.
                // Otherwise the request's outcome arrives in onRequestPermissionsResult, which
                // calls permissionAfterInit on success.
                if (PermissionUtils.checkPermission(PermissionNameList.getMustList(), PermissionNameList.getNormalList())) {
                    // Perform operations in a permitted state in the must permission group. 如果发现已经获取了必备权限中的所有权限，就往下执行对应的操作
                    permissionAfterInit();
                } else {
                    PermissionUtils.requestPermission();
                }
            }
        });

    }

    /**
     * Both permission routes, already granted and granted after a request, continue here, so HMS
     * init runs either way.
     */
    public void permissionAfterInit() {

        initHMS();

    }

    /**
     * Initializes the JOS apps client with game auth params. On success it shows the floating buoy
     * and runs enterGame. On failure, depending on the status code, it exits, retries or stops.
     */
    private void initHMS() {
        Log.i(TAG, "initHMS");
        final JosAppsClient appsClient = JosApps.getJosAppsClient(activity);
        AppParams appParams = new AppParams(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME);
        // Hands the activity context to the HMS resource loader before init is called.
        ResourceLoaderUtil.setmContext(activity);

        // When the anti-addiction limit is reached, the callback ends the whole process with
        // System.exit(0).
        appParams.setAntiAddictionCallback(new AntiAddictionCallback() {
            @Override
            public void onExit() {
                System.exit(0);
                // kill process here. 防沉迷时间到，游戏进程需要退出
            }
        });

        ///////////////////////////////////////////////////
        /// must do init for get app api await//////////////
        ///////////////////////////////////////////////////
        Task initTask = appsClient.init(appParams);
        // The float window and enterGame wait for this success, because the later HMS calls need
        // init to have finished.
        initTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i(TAG, "initTask success");

                showFloatWindowNewWay();

                enterGame();
            }
        });
        initTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i(TAG, "initTask onFailure");
                // Only ApiException failures are examined. Any other exception type, or a status
                // code not listed below, is logged only: init stays unfinished and the game gets
                // no callback.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    int statusCode = apiException.getStatusCode();
                    Log.i("onesdk", "initTask onFailure msg:" + apiException.getMessage() + " statusCode=" + statusCode);
                    // Either of these two codes ends the process at once.
                    if (statusCode == 7401 || statusCode == 7400) {
                        System.exit(0);
                    } else if (statusCode == 907135003 || statusCode == -10) {  //异常错误码，重新初始化
                        // Starts initHMS again from the beginning with a fresh client and fresh
                        // listeners; no retry count is kept.
                        initHMS();
                    } else if (statusCode == 7002) {
                        // Shows a network hint and then exits the process right away.
                        Toast.makeText(activity, "请检查网络后重启游戏", Toast.LENGTH_SHORT).show();
                        System.exit(0);
                    } else if (statusCode == 30) {  //游戏退出
                        System.exit(0);
                    }
                }
            }
        });

    }

    /**
     * Runs only after HMS init succeeds. It starts Umeng, sends lifecycle event 5 and game
     * callback 1, checks for an update, and fetches a push token only when Config.openPush is set.
     */
    private void enterGame() {

        Log.e(TAG, "hasInit finish");

        UmengModel.getInstance().initUmeng(activity, Config.umengAppKey,
                Config.channelName, Config.debugMode);

        onLifeCallBack(5, OneSDKManager.buildEventMap("Init"));
        onCallBack(1, "初始化成功");


        isOpenLogCos(Config.appId);

        //检查应用更新
        checkUpdate();

        //开启push，获取push token
        if (Config.openPush) {
            // Turns on HMS push auto-init before the token is requested on a background thread.
            HmsMessaging.getInstance(activity).setAutoInitEnabled(true);
            getPushToken();
        }

    }

    /**
     * getToken blocks, so it runs on a one-off single-thread executor. Calling shutdown right
     * after execute lets the queued task finish and then releases the thread.
     */
    private void getPushToken() {
        // 申请Push Token
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pushToken = HmsInstanceId.getInstance(activity).getToken(Config.appId, "HCM");
                    Log.i(TAG, "push token: " + pushToken);
                    // Only a non-empty token is reported. An empty result or an ApiException means
                    // nothing is reported.
                    if (!TextUtils.isEmpty(pushToken)) {
                        reportDeviceInfo(pushToken);
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Builds fresh game auth params asking for an id token, id and uid. openLogin, explicitSignIn
     * and logout each build their service from these, so all three use the same scopes.
     */
    public AccountAuthParams getAccountParams() {
        return new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME)
                .setIdToken()
                .setId()
                .setUid()
                .createParams();

    }


    /**
     * Overload with an empty map, so extendInfo becomes null. The retry paths in
     * handleSignInResult and pay use it.
     */
    public void openLogin() {
        openLogin(new HashMap<String, Object>());
    }

    /****
     * 实现openLogin方法，调用渠道sdk，获取渠道的token，渠道的uid，并调用游戏服务端，传入oneSDK的取参appKey和渠道返回的token，渠道的uid,获取oneSDKuid
     *
     * @param paramMap 登录参数，可包含extendInfo
     */
    public void openLogin(Map<String, Object> paramMap) {
        //登录开始
        onLifeCallBack(7, OneSDKManager.buildEventMap("Login_begin"));
        LogUtils.d(TAG_LOGIN, "openLogin called. paramMap: " + paramMap);

        // The cast requires a present extendInfo value to be a String; any other type throws
        // ClassCastException. A missing key gives null, which is then sent as ext.
        extendInfo = (String) paramMap.get("extendInfo");

        // Silent sign-in needs no UI when an earlier authorization exists, and its success goes
        // straight to getGamePlayer.
        AccountAuthService service = AccountAuthManager.getService(activity, getAccountParams());

        // 拉起静默登录
        Task<AuthAccount> task = service.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount authAccount) {
                // 登录成功
                LogUtils.d("signIn success");
                getGamePlayer();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only an ApiException falls back to the explicit sign-in screen. Any other
                // failure type ends login with no callback to the game.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    LogUtils.d("signIn failed:" + apiException.getStatusCode());
                    //拉起显示登录授权接口
                    explicitSignIn();
                }
            }
        });
    }

    // 拉起显式授权登录
    public void explicitSignIn() {
        LogUtils.i(TAG, "call explicitSignIn");
        AccountAuthService service = AccountAuthManager.getService(activity, getAccountParams());
        // The sign-in screen's result comes back through onActivityResult with SIGN_IN_INTENT and
        // is handled by handleSignInResult.
        activity.startActivityForResult(service.getSignInIntent(), SIGN_IN_INTENT);
    }

    // 处理显示授权登录接口
    private void handleSignInResult(Intent data) {
        // A null result intent counts as a login failure and is reported as callback 12 plus
        // lifecycle event 8.
        if (null == data) {
            loginFailed("signIn inetnt is null");
            return;
        }
        Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
        // On failure the exception is cast to ApiException. Status 7021 restarts the whole
        // openLogin flow with empty params; any other code goes to loginFailed with that code in
        // the message.
        if (authAccountTask.isSuccessful()) {
            // 登录成功
            getGamePlayer();
        } else {
            // 登录失败
            if (((ApiException) authAccountTask.getException()).getStatusCode() == 7021) {
                openLogin();
            } else {
                loginFailed("errorCode " + ((ApiException) authAccountTask.getException()).getStatusCode());
            }
        }
    }

    /**
     * Reports login failure to the game as callback 12, and as lifecycle event 8 with uid "-1" and
     * an empty token.
     */
    private void loginFailed(String msg) {
        onCallBack(12, "login fail " + msg);
        onLifeCallBack(8,
                OneSDKManager.buildLoginChannelMap("Login_channel_fail", "-1", ""));

    }

    /**
     * Fetches the current player. Its access token and player id become the inherited token and
     * userId, which loginSessionVerification then sends to the server.
     */
    public void getGamePlayer() {
        LogUtils.e(TAG_LOGIN, "进入getGamePlayer方法");
        Task<Player> playerTask = Games.getPlayersClient(activity).getGamePlayer(true);
        playerTask.addOnSuccessListener(new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(Player player) {
                String accessToken = player.getAccessToken();
                String unionId = player.getUnionId();
                String openId = player.getOpenId();
                String playerId = player.getPlayerId();
                String playerSign = player.getPlayerSign();
                // Built only for the log line below.
                String playerInfo = "unionId:" + unionId + "\n playerId:" + playerId + "\n playerSign:" + playerSign + "\n openId:" + openId;


                LogUtils.i(TAG_LOGIN, "getGamePlayer=" + playerInfo);

                // Stored in the fields first because loginSessionVerification reads them from
                // there. userId is later replaced by the server's channelUid.
                token = accessToken;
                userId = playerId;

                loginSessionVerification();
            }
        });
        playerTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed player lookup is only logged, and the game gets no login callback on
                // this path.
                Log.e(TAG_LOGIN, "getCurrentPlayer onFailure");
            }
        });
    }

    /****
     * 实现sessionVerification，调用游戏sdk服务端接口，传入oneSDKappkey，渠道返回的token,渠道返回的渠道uid，获取oneSDKuid,并调用afterLogin方法
     */

    private void loginSessionVerification() {
        // Request body: the app id, the HMS player id, the access token and the extendInfo from
        // the latest openLogin.
        HashMap<String, String> data = new HashMap<>();
        data.put("uapi_key", Config.appId);
        data.put("uid", userId);
        data.put("token", token);
        data.put("ext", extendInfo);
        LogUtils.d(TAG_LOGIN, "sessionVerification called. data: " + data);

        sessionVerification(data, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String result) {
                LogUtils.d(TAG_LOGIN, "sessionVerification called success. code: " + code + " msg: " + result);

                // channelUid replaces userId and uid fills onesdkUid. If either key is missing,
                // the JSONException is printed and the later steps still run with the earlier
                // values, including callback 11 with the raw result.
                try {
                    JSONObject object = new JSONObject(result);
                    userId = object.getString("channelUid");
                    onesdkUid = object.getString("uid");
                    CrashManager.Config(userId, Config.appId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The raw server response goes to the game as callback 11.
                onCallBack(11, result);
                // 加载 H5 主页面
                loadingH5webAfterLogin();

                onLifeCallBack(1,
                        OneSDKManager.buildLoginChannelMap("Login", userId, token));

                // 保存历史账号记录
                saveHistory("login", "null", "null", userId);

                //登录成功后显示浮标
                isLogined = true;
                // Shows the floating buoy once the session is verified. The next step replays
                // unconsumed purchases now that userId and onesdkUid are set.
                Games.getBuoyClient(activity).showFloatWindow();
                //查询未发货的订单进行补单
                queryOrderDetail();
            }

            @Override
            public void onError(int code, String msg) {
                Log.d(TAG_LOGIN, "sessionVerification called fail. code: " + code + " errorMessage: " + msg);
                // Login state is cleared and the code and message go to loginOneSDKError.
                isLogined = false;
                loginOneSDKError(code, msg);
            }
        });
    }

    /**
     * Signs out of the HMS account. onComplete fires on success and on failure, so callback 21 is
     * sent and isLogined is cleared either way.
     */
    public void logout() {
        AccountAuthService service = AccountAuthManager.getService(activity, getAccountParams());
        Task<Void> signOutTask = service.signOut();
        signOutTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                onCallBack(21, "登出成功");
                isLogined = false;
            }
        });
    }

    /**
     * Every result goes to PermissionUtils first and is then routed by request code: sign-in goes
     * to handleSignInResult, payment to the purchase-result switch, and other codes stop after the
     * permission helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        PermissionUtils.onActivityResult(requestCode, resultCode, data);
        if (SIGN_IN_INTENT == requestCode) {
            handleSignInResult(data);
        } else if (CHANNEL_PAY_CODE == requestCode) {
            LogUtils.i(TAG_PAY, "PAY_INTENT");
            // A null intent on the payment path is reported to the game as pay failure 33.
            if (data == null) {
                LogUtils.e("onActivityResult data is null");
                onCallBack(33, "pay data is null");
                return;
            }

            // obtain the payment result info 获取支付返回信息
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data);
            int purchaseResultCode = purchaseResultInfo.getReturnCode();
            LogUtils.e(TAG_PAY, "purchaseResultCode:" + purchaseResultCode);

            // Success goes to deliverProduct as a normal purchase, and cancel sends callback 42.
            // Codes -1, 1 and already-owned run queryOrderDetail, which delivers unconsumed
            // purchases as replays. Any other code sends failure 33 and lifecycle event 13 with
            // the code and error message.
            switch (purchaseResultCode) {
                case OrderStatusCode.ORDER_STATE_SUCCESS:
                    deliverProduct(purchaseResultInfo.getInAppPurchaseData(), purchaseResultInfo.getInAppDataSignature(), NORMAL_PAY_TYPE);
                    break;
                case OrderStatusCode.ORDER_STATE_CANCEL:
                    onCallBack(42, "");
                    break;
                case -1:
                case 1:
                case OrderStatusCode.ORDER_PRODUCT_OWNED:
                    queryOrderDetail();
                    break;
                default:
                    onLifeCallBack(13,
                            OneSDKManager.buildPayChannelMap("Pay_channel_fail", userId, "" + purchaseResultCode, purchaseResultInfo.getErrMsg()));
                    onCallBack(33, "ErrorCode " + purchaseResultCode);
                    break;
            }
        }

    }

    /**
     * 根据订单信息调用订单详情接口,发货
     */
    public void queryOrderDetail() {
        // Lists owned consumables and delivers each one as an AGAIN_PAY_TYPE replay.
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        //参考接口说明设置其他请求参数
        ownedPurchasesReq.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);//商品类型，这里设置为消耗型商品的类型
        Task<OwnedPurchasesResult> task = Iap.getIapClient(activity).obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                //获取返回值OwnedPurchasesResult,在里面进行发货操作
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    //works only for consumables products
                    LogUtils.e(TAG_PAY, "result size = " + result.getInAppPurchaseDataList().size());
                    // The purchase-data list and the signature list are read at the same index, so
                    // item i is checked against signature i.
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        String signature = result.getInAppSignature().get(i);
                        deliverProduct(inAppPurchaseData, signature, AGAIN_PAY_TYPE);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //接口调用请求未成功
                LogUtils.e(TAG_PAY, "obtainOwnedPurchases方法异常");
            }
        });
    }

    /**
     * 查询已购商品，消耗与OneSDK订单号对应的商品。
     */
    public void deliveryNotify(final Map<String, String> data) {
        // Finds the owned purchase whose payload onesdkOrderid equals the oneSDKTradeNo in data
        // and consumes it so the product can be bought again. Purchases that don't match are left
        // owned for queryOrderDetail.
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        //参考接口说明设置其他请求参数
        ownedPurchasesReq.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);//商品类型，这里设置为消耗型商品的类型
        Task<OwnedPurchasesResult> task = Iap.getIapClient(activity).obtainOwnedPurchases(ownedPurchasesReq);
        // A missing oneSDKTradeNo gives null. equals(null) returns false, so nothing is consumed
        // in that case.
        final String oneSDKTradeNo = data.get("oneSDKTradeNo");
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                //获取返回值OwnedPurchasesResult,对匹配的订单调用消耗接口
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    //works only for consumables products
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        try {
                            // A payload that is not JSON or lacks onesdkOrderid throws
                            // JSONException. The exception is printed inside the loop, so the
                            // remaining purchases are still checked.
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            JSONObject jsonObject = new JSONObject(inAppPurchaseDataBean.getDeveloperPayload());
                            String developerOrderID = jsonObject.getString("onesdkOrderid");
                            if (developerOrderID.equals(oneSDKTradeNo))
                                consumeOwnedPurchase(inAppPurchaseDataBean.getPurchaseToken());
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * @param purchaseData 订单的json字符串
     * @param signature    订单数据的签名
     * @param payType      1 正常购买
     *                     2 补单购买
     */
    public void deliverProduct(String purchaseData, String signature, int payType) {
        //使用公钥和签名验证工具对inAppPurchaseData进行签名验证，以确保没有被篡改，并取得交易数据
        String publicKey = Config.IAP_PUBLIC_KEY;
        // The signature is checked against the configured IAP public key before anything is
        // parsed. A failed check stops here, with failure code -6 for normal purchases and nothing
        // for replays.
        boolean isSign = CipherUtil.doCheck(purchaseData, signature, publicKey);
        if (isSign) {
            LogUtils.i(TAG, "deliverProduct PurchaseData:" + purchaseData);
            try {
                InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(purchaseData);
                // A purchase not in the PURCHASED state is rejected only when payType is normal;
                // replays go to notifyPayment whatever their state.
                if (inAppPurchaseDataBean.getPurchaseState() != InAppPurchaseData.PurchaseState.PURCHASED && payType == NORMAL_PAY_TYPE) {
                    LogUtils.e(TAG, " inAppPurchaseDataBean.getPurchaseState() != InAppPurchaseData.PurchaseState.PURCHASED");
                    onCallBack(33, inAppPurchaseDataBean.getProductId());
                    onLifeCallBack(13,
                            OneSDKManager.buildPayChannelMap("Pay_channel_fail", userId, "-1", "购买失败：" + inAppPurchaseDataBean.getPurchaseState()));
                } else {

                    notifyPayment(inAppPurchaseDataBean, payType);
                }

            } catch (JSONException e) {
                // Unparseable purchase data is reported with code -5 only for normal purchases;
                // for replays nothing is reported.
                if (payType == NORMAL_PAY_TYPE) {
                    onCallBack(33, oneSDKOrderId);
                    onLifeCallBack(13,
                            OneSDKManager.buildPayChannelMap("Pay_channel_fail", userId, "-5", "购买失败：JSONException"));
                }
            }
        } else {
            if (payType == NORMAL_PAY_TYPE) {
                onCallBack(33, oneSDKOrderId);
                onLifeCallBack(13,
                        OneSDKManager.buildPayChannelMap("Pay_channel_fail", userId, "-6", "购买失败：签名验证错误"));
            }
        }
    }

    /**
     * 实现pay，调用渠道的接口支付，并返回支付结果，过程中调用支付同步接口，传入oneSDKappkey、渠道返回的token、渠道返回的渠道uid，获取oneSDK的订单号
     */


    public void pay(final Map<String, Object> paramMap) {
        //发起充值
        onLifeCallBack(11, OneSDKManager.buildPayChannelMap("shopping_begin", userId));

        // Continues when logged in or when Config.isNetGame is nonzero. Otherwise it reports
        // failure 33 and starts a fresh login instead of paying.
        if (isLogined || Config.isNetGame != 0) {
            LogUtils.d("pay called. paramMap: " + paramMap);
        } else {
            onCallBack(33, "未登录");
            openLogin();
            return;
        }

        // Each value is cast to String, so a non-String entry throws ClassCastException. money
        // alone goes through String.valueOf and accepts any type: Integer 600 becomes "600".
        cpOrderNo = (String) paramMap.get("orderNo");
        productName = (String) paramMap.get("productName");
        final String productId = (String) paramMap.get("productId");
        money = String.valueOf(paramMap.get("money"));
        final String serverId;
        // Without a serverId key a single space is sent. If the key is present with a null value,
        // null is sent.
        if (paramMap.containsKey("serverId")) {
            serverId = (String) paramMap.get("serverId");
        } else {
            serverId = " ";
        }
        extendInfo = (String) paramMap.get("extendInfo");

        // Order-sync body: the game's order number, app id, HMS access token, server-issued uid,
        // product code, server id, amount in fen and pass-through ext.
        HashMap<String, String> data = new HashMap<>();
        data.put("orderNo", cpOrderNo);
        data.put("gameKey", Config.appId);
        data.put("userToken", token);
        data.put("userId", onesdkUid);
        data.put("productcode", productId);
        data.put("serverId", serverId);
        data.put("payfee", money);
        data.put("ext", extendInfo);
        LogUtils.d(TAG_PAY, "syncOrderNoNetWork called. data: " + data);

        syncOrderNoNetWork(data, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String result) {
                // The raw response body is used as the OneSDK order id. It goes to the game as
                // callback 44 and is stored for the purchase payload and later notices.
                onCallBack(44, result);
                oneSDKOrderId = result;

                LogUtils.e(TAG_PAY, "下单成功--SYNCORDER_SUCCESS:" + result);
                // A yuan figure is made only for the lifecycle event; money itself stays in fen
                // for notifyPaymentSuccess and the history record.
                String yuanMoney = UtilTool.fromFenToYuan(money, 2);
                onLifeCallBack(2,
                        OneSDKManager.buildPayChannelMap("shopping_sync", userId, result,
                                yuanMoney, Config.appId, productName));

                // The order id and extendInfo are passed as arguments, so the purchase launch uses
                // this call's values.
                obtainProductInfo(productId, oneSDKOrderId, extendInfo);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.d(TAG_PAY, "syncOrderNoNetWork called fail. code: " + code + " errorMessage: " + msg);
                payOneSDKError(code, msg);
            }
        });


    }

    /**
     * Queries the one requested consumable. For each product returned, it creates a purchase
     * intent carrying a JSON payload and opens its resolution screen with CHANNEL_PAY_CODE, so the
     * outcome lands in onActivityResult.
     */
    private void obtainProductInfo(String productId, final String oneSDKOrderId, final String extendInfo) {
        List<String> productIdList = new ArrayList<>();
        productIdList.add(productId);
        ProductInfoReq productInfoReq = new ProductInfoReq();
        productInfoReq.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        productInfoReq.setProductIds(productIdList);

// Return product details through the callback function.
        Task<ProductInfoResult> task = Iap.getIapClient(activity).obtainProductInfo(productInfoReq);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productList = result.getProductInfoList();

                // A null or empty product list stops here with failure 33, and the synced order
                // gets no purchase.
                if (productList == null || productList.size() == 0) {
                    onCallBack(33, "未查询到商品");
                    return;
                }

                // The onesdkOrderid in this payload is what deliveryNotify and replayed deliveries
                // read back to match a purchase to its OneSDK order.
                JSONObject jsonObject = new JSONObject();
                try {
                    // Appending "" turns a null appKey entry into the text "null" rather than
                    // leaving the key out.
                    jsonObject.put("onesdkAppkey", data.get("appKey") + "");
                    jsonObject.put("onesdkOrderid", oneSDKOrderId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < productList.size(); i++) {
                    PurchaseIntentReq req = new PurchaseIntentReq();
                    req.setProductId(productList.get(i).getProductId());
                    req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
                    req.setDeveloperPayload(jsonObject.toString());

                    Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
                    task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                        @Override
                        public void onSuccess(PurchaseIntentResult result) {
                            Status status = result.getStatus();
                            // Only a status with a resolution opens the purchase screen. Without
                            // one, nothing is reported to the game.
                            if (status.hasResolution()) {
                                try {
                                    status.startResolutionForResult(activity, CHANNEL_PAY_CODE);
                                } catch (IntentSender.SendIntentException exp) {
                                    exp.printStackTrace();
                                    onCallBack(33, "startResolutionForResult Failure");
                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // For an IapApiException, the status and code are included in failure
                            // 33; any other exception gets a generic message.
                            if (e instanceof IapApiException) {
                                IapApiException apiException = (IapApiException) e;
                                Status status = apiException.getStatus();
                                int returnCode = apiException.getStatusCode();
                                onCallBack(33, "createPurchaseIntent " + status + " " + returnCode);

                            } else {
                                onCallBack(33, "createPurchaseIntent Failure");
                            }
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed product query is reported as failure 33, and the synced order is left
                // without a purchase.
                onCallBack(33, "obtainProductInfo Failure");
            }
        });
    }

    /**
     * 在充值过程中，由game调用
     */
    private void notifyPayment(InAppPurchaseData inAppPurchaseDataBean, int payType) {
        // A normal purchase is announced from the cached order fields and is not consumed here. A
        // replay reads its order id back from the payload, sends callback 32 and consumes the
        // purchase at once.
        if (payType == NORMAL_PAY_TYPE) {
            notifyPaymentSuccess(cpOrderNo, extendInfo, oneSDKOrderId, inAppPurchaseDataBean.getOrderID(), money);
        } else {  //补单

            try {
                String jsonOrderId = new JSONObject(inAppPurchaseDataBean.getDeveloperPayload()).getString("onesdkOrderid");
                onCallBack(32, jsonOrderId);

                LogUtils.log_release("下行ACT=2", "PAYMENT_SUCCESS通知cp：发货成功 ");

                consumeOwnedPurchase(inAppPurchaseDataBean.getPurchaseToken());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 消耗型商品，可再次购买
     */
    public void consumeOwnedPurchase(String purchaseToken) {
        // Consuming a purchase removes it from the owned list, so queryOrderDetail no longer
        // replays it and the product can be bought again. Success and failure are both only
        // logged.
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(activity).consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                Log.i(TAG, "consumeOwnedPurchase success");
                // Consume success
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    Log.e(TAG, "consumeOwnedPurchase fail, IapApiException returnCode: " + returnCode);
                } else {
                    // Other external errors
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * 充值完成：
     *
     * @param gameTradeNo    CP交易订单号
     * @param extendInfo     透传信息
     * @param oneSDKTradeNo  OneSDK交易订单号
     * @param channelTradeNo 渠道交易订单号
     * @param fenMoney          充值成功金额，单位分
     */
    private void notifyPaymentSuccess(final String gameTradeNo, final String extendInfo,
                                      final String oneSDKTradeNo, final String channelTradeNo, final String fenMoney) {

        // The success notice to the game is JSON with the game, channel and OneSDK order numbers
        // plus extendInfo, sent as callback 31.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameTradeNo", gameTradeNo);
            jsonObject.put("channelTradeNo", channelTradeNo);
            jsonObject.put("oneSDKTradeNo", oneSDKTradeNo);
            jsonObject.put("extendInfo", extendInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onCallBack(31, jsonObject.toString());
        LogUtils.log_release("下行ACT=2", "PAYMENT_SUCCESS通知cp： " + jsonObject);

        // Lifecycle event 3 gets the amount in yuan, while saveHistory keeps the fen string.
        String yuanMoney = UtilTool.fromFenToYuan(fenMoney, 2);
        onLifeCallBack(3,
                OneSDKManager.buildPayChannelMap("shopping", userId, oneSDKTradeNo, yuanMoney, productName));

        saveHistory("pay", gameTradeNo, fenMoney, userId);
    }

    @Override
    public void onPause() {
        // Hides the buoy while the activity is paused; onResume shows it again.
        hideFloatWindowNewWay();

    }

    @Override
    public void onResume() {
        showFloatWindowNewWay();
    }

    private void showFloatWindowNewWay() {
        Log.d(TAG, "showFloatWindow");
        // Skipped when activity is null. This method also runs from onResume and from the init
        // success listener.
        if (activity != null) {
            Games.getBuoyClient(activity).showFloatWindow();
        }
    }

    private void hideFloatWindowNewWay() {
        Log.d(TAG, "hideFloatWindow");
        if (activity != null) {
            Games.getBuoyClient(activity).hideFloatWindow();
        }
    }

    @Override
    public String getSdkChannel() {
        // Channel names and the version come straight from static Config values.
        return Config.sdkChannel;
    }

    @Override
    public String getSubSdkChannel() {
        return Config.channelName;
    }

    @Override
    public String getSdkVersion() {
        return Config.sdkVersion;
    }

    /**
     * Permission Related Codes 权限相关代码
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Delegates the result to PermissionUtils. Only the success notice is handled here, and it
        // continues setup at permissionAfterInit.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults,
                new PermissionUtils.OnRequestResultNotifyListener() {
                    @Override
                    public void notifySuccess() {
                        // 授权成功后继续初始化
                        permissionAfterInit();
                    }
                });
    }


    /**
     * App Update Related Codes 应用升级相关代码
     */


    //检查更新接口
    public void checkUpdate() {
        // The check's result arrives asynchronously in UpdateCallBack.
        JosApps.getAppUpdateClient(activity).checkAppUpdate(activity, new UpdateCallBack(activity));
    }

    /**
     * Receives the update check result. It holds the context weakly and shows the dialog only
     * while that context can still be reached.
     */
    private class UpdateCallBack implements CheckUpdateCallBack {
        private WeakReference<Context> mContextWeakReference;

        private UpdateCallBack(Context context) {
            mContextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            if (intent != null) {
                // -202 and -101 are the values used when these extras are missing.
                int status = intent.getIntExtra("status", -202);
                LogUtils.w("AppUpdateManager", "status=" + status);
                int rtnCode = intent.getIntExtra("failcause", -101);
                LogUtils.w("AppUpdateManager", "rtnCode=" + rtnCode);
                String rtnMessage = intent.getStringExtra("failreason");
                boolean isExit = intent.getBooleanExtra("compulsoryUpdateCancel", false);   //强制更新被取消时退出
                LogUtils.w("AppUpdateManager", "check update isExit=" + isExit);

                // If a forced update was cancelled, the process exits before any dialog logic
                // runs.
                if (isExit) {
                    System.exit(0);
                }

                Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                // Only an ApkUpgradeInfo payload means an update exists. The weak reference only
                // decides whether to show the dialog; the dialog itself is shown on the outer
                // activity.
                if (info instanceof ApkUpgradeInfo) {
                    if (mContextWeakReference.get() != null) {
                        //弹窗提示用户
                        boolean isOnlyDownload = false;
                        JosApps.getAppUpdateClient(activity).showUpdateDialog(activity, (ApkUpgradeInfo) info, isOnlyDownload);
                    }
                    LogUtils.w("AppUpdateManager", "There is a new update");
                }
                LogUtils.w("AppUpdateManager", "onUpdateInfo status: " + status +
                        ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage);
            } else {
                LogUtils.w("AppUpdateManager", "check update failed");
            }
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
            // Market install info is only logged.
            LogUtils.w("AppUpdateManager", "info not instanceof ApkUpgradeInfo");
        }

        @Override
        public void onMarketStoreError(int responseCode) {
            LogUtils.w("AppUpdateManager", "check update failed");
        }

        @Override
        public void onUpdateStoreError(int responseCode) {
            LogUtils.w("AppUpdateManager", "check update failed");
        }
    }


}
