/*
 * Drives OneSDK under Robolectric the way a game would, against a local HTTP server started once
 * for the class, and checks the codes and messages that reach the listener. Two RSA key pairs are
 * made up front: storeKey's public half becomes Config.IAP_PUBLIC_KEY, so purchases signed with
 * its private half verify and those signed with otherKey don't. setUp resets the static
 * configuration, the log flag and the OneSDK singleton before every test. Server answers arrive
 * through the main looper, so tests wait for them with waitFor, which keeps idling it.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.baidu.mgame.onesdk.server.OneSdkServer;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Each job from the game's call, against the stand-in server started here. */
@RunWith(RobolectricTestRunner.class)
public class OneSDKTest {
    private static HttpServer server;
    private static KeyPair storeKey;
    private static KeyPair otherKey;

    /**
     * Each callback as "code:msg" in arrival order; call finds the first one with a given code.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Only the latest map per code is kept; a repeated code overwrites the earlier one.
     */
    private final Map<Integer, Map<String, String>> events = new HashMap<>();
    private final OneSDKListener listener = new OneSDKListener() {
        @Override
        public void onCallBack(int code, String msg) {
            calls.add(code + ":" + msg);
        }

        @Override
        public void onLifeCallBack(int code, Map<String, String> event) {
            events.put(code, event);
        }
    };
    private Activity activity;
    private OneSDK sdk;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back in setUp; "logged-app" is the app id
        // whose log switch the server turns on.
        server = OneSdkServer.start(0, "logged-app");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        storeKey = generator.generateKeyPair();
        otherKey = generator.generateKeyPair();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // Ends with '/' because post appends endpoint names directly.
        Config.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Config.appId = "app1";
        // NO_WRAP gives one line with no breaks, which CipherUtil's Base64.DEFAULT decoding
        // accepts.
        Config.IAP_PUBLIC_KEY = Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP);
        Config.channelName = "test";
        Config.openPush = false;
        Config.debugMode = false;
        LogUtils.isOpenLogCos = false;
        // Clears any signing key a previous test set; with none set, paying gives callback 42
        // instead of 31.
        Iap.setPaid(null);
        // mInstance is private and static, so reflection clears it and getInstance then builds a
        // new OneSDK for this test.
        Field instance = OneSDK.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        sdk = OneSDK.getInstance();
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init() {
        // Granting the required phone-state permission first lets init finish without the
        // settings-page loop.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        sdk.init(activity, Collections.singletonMap("appKey", "key1"), listener);
        // Robolectric gives each test fresh SharedPreferences, so the privacy dialog appears here.
        answerPrivacy(AlertDialog.BUTTON_POSITIVE);
    }

    private void answerPrivacy(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the main-looper tasks the click queued, such as the consent callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idling before each check lets answers already posted from network threads run; the 10 ms
        // sleep gives pending requests time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out; callbacks: " + calls);
    }

    private String call(int code) {
        for (String call : calls) {
            // Splits at the first ':', so a message containing ':' comes back whole; "33:pay fail
            // 400 x" gives "pay fail 400 x".
            if (call.startsWith(code + ":")) return call.substring(call.indexOf(':') + 1);
        }
        return null;
    }

    /** Waits for the callback with this code and answers its message. */
    private String await(int code) throws InterruptedException {
        waitFor(() -> call(code) != null);
        return call(code);
    }

    private IntentForResult nextScreen() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void signIn(String accountId) {
        sdk.openLogin();
        // Answers the sign-in screen with the request code the SDK used and an accountId extra.
        sdk.onActivityResult(nextScreen().requestCode, Activity.RESULT_OK, new Intent().putExtra("accountId", accountId));
    }

    private JSONObject login(String accountId) throws Exception {
        signIn(accountId);
        return new JSONObject(await(11));
    }

    /**
     * money is an Object so tests can pass 600 fen as an int or a string such as "6.5".
     */
    private Map<String, Object> order(String orderNo, Object money) {
        Map<String, Object> order = new HashMap<>();
        order.put("orderNo", orderNo);
        order.put("productId", "gem60");
        order.put("productName", "60 gems");
        order.put("money", money);
        order.put("extendInfo", "ext-" + orderNo);
        return order;
    }

    /** Pays for an order through the pay screen and answers the SDK's order id. */
    private String pay(String orderNo) throws Exception {
        // Cleared first so await(44) returns this order's id, not one from an earlier payment.
        calls.clear();
        sdk.pay(order(orderNo, 600));
        String oneSdkOrderId = await(44);
        IntentForResult payScreen = nextScreen();
        // The helper always answers the pay screen with RESULT_OK and an empty Intent; whether the
        // purchase counts as paid is set by Iap.setPaid.
        sdk.onActivityResult(payScreen.requestCode, Activity.RESULT_OK, new Intent());
        return oneSdkOrderId;
    }

    private boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Prefix match, so assertions name only the start of a log message.
            if (item.msg.startsWith(message)) return true;
        }
        return false;
    }

    @Test
    public void initGoesFromTheCallThroughTheAgreementToCallbackOne() throws Exception {
        // debugMode matters: the reportDeviceInfo success line is written through LogUtils.d and
        // would not be logged otherwise.
        Config.openPush = true;
        Config.debugMode = true;
        init();
        assertEquals("Init", events.get(5).get("event"));
        assertEquals("初始化成功", await(1));
        assertTrue(logged("BuoyClient", "showFloatWindow"));
        assertFalse(logged("AppUpdateClient", "showUpdateDialog"));
        sdk.onPause();
        assertTrue(logged("BuoyClient", "hideFloatWindow"));
        assertEquals("huawei", sdk.getSdkChannel());
        assertEquals("test", sdk.getSubSdkChannel());
        assertEquals("1.0.0", sdk.getSdkVersion());
        // reportDeviceInfo answers from a network thread, so the log line is awaited rather than
        // checked at once.
        waitFor(() -> logged("OneSDKAbstract", "reportDeviceInfo success: ok"));

        // Once agreed, a later start goes on without the dialog.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        calls.clear();
        sdk.init(activity, Collections.singletonMap("appKey", "key1"), listener);
        // The same dialog object means no new one was shown.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("初始化成功", await(1));
    }

    @Test
    public void refusingTheAgreementFinishesTheGame() {
        sdk.init(activity, Collections.singletonMap("appKey", "key1"), listener);
        answerPrivacy(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Refusing gives no callback at all, not even an error.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aRefusedMustPermissionOpensTheSettingsPageAndAsksAgain() throws Exception {
        sdk.init(activity, Collections.singletonMap("appKey", "key1"), listener);
        answerPrivacy(AlertDialog.BUTTON_POSITIVE);
        // Phone state isn't granted, so init stops at the permission request without callback 1.
        assertTrue(calls.isEmpty());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        int requestCode = first.requestCode;
        String[] asked = first.requestedPermissions;
        // Two names: the required phone-state permission and the optional storage permission, both
        // missing.
        assertEquals(2, asked.length);

        // The -1 results aren't relied on; phone state is found still missing and the settings
        // page opens.
        sdk.onRequestPermissionsResult(requestCode, asked, new int[]{-1, -1});
        IntentForResult settings = nextScreen();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        sdk.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        // Even a cancelled return from settings asks again, so a new request replaces the first.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Storage stays denied ({0, -1}), yet init completes because only the required list
        // decides.
        sdk.onRequestPermissionsResult(requestCode, asked, new int[]{0, -1});
        assertEquals("初始化成功", await(1));
    }

    @Test
    public void theUpdateDialogShowsWhenTheStoreHasAnUpdate() throws Exception {
        Config.appId = "logged-app";
        // setUpdate is static, so the finally block resets it for the other tests.
        JosApps.AppUpdateClient.setUpdate(new ApkUpgradeInfo());
        try {
            init();
            assertTrue(logged("AppUpdateClient", "showUpdateDialog"));

            // The server collects this app's logs, so its answer turns the debug output on.
            assertFalse(logged("AppUpdateManager", "There is a new update"));
            // isOpenLogCos is set by a main-thread callback, so it is awaited before checkUpdate
            // logs.
            waitFor(() -> LogUtils.isOpenLogCos);
            sdk.checkUpdate();
            assertTrue(logged("AppUpdateManager", "There is a new update"));
        } finally {
            JosApps.AppUpdateClient.setUpdate(null);
        }
    }

    @Test
    public void loginThroughTheSignInScreenGivesTheServersUid() throws Exception {
        init();
        JSONObject answer = login("player1");
        assertEquals("player1", answer.getString("channelUid"));
        assertEquals("player1", events.get(1).get("uid"));
        assertTrue(activity.getSharedPreferences("onesdk", 0).getString("history", "").contains("\"login\""));

        // Signed in once, the next login is silent and gets the same uid.
        calls.clear();
        sdk.openLogin();
        // null means no sign-in screen was started for the silent login.
        assertNull(nextScreen());
        assertEquals(answer.getString("uid"), new JSONObject(await(11)).getString("uid"));
    }

    @Test
    public void logoutSignsOutSoTheNextLoginShowsTheSignInScreen() throws Exception {
        init();
        login("player1");
        sdk.logout();
        assertEquals("登出成功", await(21));
        sdk.openLogin();
        assertNotNull(nextScreen());
    }

    @Test
    public void loginFailuresGiveCallback12() throws Exception {
        init();
        sdk.openLogin();
        // An errorCode extra of 2012 arrives as "login fail errorCode 2012".
        sdk.onActivityResult(nextScreen().requestCode, Activity.RESULT_OK, new Intent().putExtra("errorCode", 2012));
        assertEquals("login fail errorCode 2012", await(12));

        // The server refuses a session without the app id.
        calls.clear();
        // post drops null values, so no app id reaches the server, and its 400 message is expected
        // inside callback 12.
        Config.appId = null;
        signIn("player1");
        assertTrue(await(12).contains("400 uapi_key is missing"));
    }

    @Test
    public void aPaidPurchaseGoesFromPayToCallback31() throws Exception {
        init();
        login("player1");
        // Signed with storeKey's private half, the purchase verifies against IAP_PUBLIC_KEY.
        Iap.setPaid(storeKey.getPrivate());
        String orderId = pay("cp1");
        JSONObject paid = new JSONObject(await(31));
        assertEquals("cp1", paid.getString("gameTradeNo"));
        assertEquals(orderId, paid.getString("oneSDKTradeNo"));
        assertEquals("ext-cp1", paid.getString("extendInfo"));
        assertFalse(paid.getString("channelTradeNo").isEmpty());
        // 600 fen appears in event 2 as "6.00" yuan.
        assertEquals("6.00", events.get(2).get("money"));
        assertEquals(orderId, events.get(3).get("orderId"));
        assertTrue(activity.getSharedPreferences("onesdk", 0).getString("history", "").contains("\"cp1\""));
    }

    @Test
    public void payWithoutLoginGivesCallback33AndStartsLogin() {
        init();
        calls.clear();
        sdk.pay(order("cp1", 600));
        // The first callback is 33 with a not-logged-in message, and the sign-in screen opens
        // after it.
        assertEquals("33:未登录", calls.get(0));
        assertEquals("com.huawei.hms.account.SIGN_IN", nextScreen().intent.getAction());
    }

    @Test
    public void anUnpaidReplyIsACancel() throws Exception {
        init();
        login("player1");
        pay("cp1");
        assertEquals("", await(42));
        assertNull(call(31));
    }

    @Test
    public void payFailuresGiveCallback33() throws Exception {
        init();
        login("player1");
        // A signature from otherKey can't verify against IAP_PUBLIC_KEY, so the payment fails with
        // the order id as the message and code -6 in event 13.
        Iap.setPaid(otherKey.getPrivate());
        assertEquals(pay("cp1"), await(33));
        assertEquals("-6", events.get(13).get("code"));
        assertNull(call(31));

        // The server refuses an amount that is no whole number of fen.
        calls.clear();
        // "6.5" fen isn't whole, so the server refuses the order with 400.
        sdk.pay(order("cp2", "6.5"));
        assertTrue(await(33).contains("400 payfee is no whole number"));
    }

    @Test
    public void replenishmentDeliversAnUndeliveredPurchaseOnce() throws Exception {
        init();
        login("player1");
        Iap.setPaid(storeKey.getPrivate());
        String orderId = pay("cp1");
        await(31);
        calls.clear();
        // The first query delivers the paid order as callback 32 and the second finds nothing left
        // to deliver.
        sdk.queryOrderDetail();
        assertEquals(Collections.singletonList("32:" + orderId), calls);
        calls.clear();
        sdk.queryOrderDetail();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void deliveryNotifyConsumesOnlyTheNamedOrder() throws Exception {
        init();
        login("player1");
        Iap.setPaid(storeKey.getPrivate());
        String first = pay("cp1");
        String second = pay("cp2");
        // Confirms only the first order, so the query delivers only the second.
        sdk.deliveryNotify(Collections.singletonMap("oneSDKTradeNo", first));
        calls.clear();
        sdk.queryOrderDetail();
        assertEquals(Collections.singletonList("32:" + second), calls);
    }
}
