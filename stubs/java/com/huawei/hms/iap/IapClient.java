// Stand-in for the device's game services (in-app billing). Products asked for exist; the pay screen's
// reply is a cancel unless Iap.setPaid gave a key: then the kept request is bought, signed and owned
// (kept on the device) until it is consumed.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IapClient {
    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
    }

    private static PurchaseIntentReq request;
    private final SharedPreferences owned;

    IapClient(Context context) {
        owned = context.getSharedPreferences("iap_owned", Context.MODE_PRIVATE);
    }

    /**
     * Every id asked for comes back as a product, with no price or other details; the real service
     * returns only the app's configured products.
     */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> products = new ArrayList<>();
        for (String productId : req.getProductIds()) products.add(new ProductInfo(productId));
        return Task.success(new ProductInfoResult(products));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        request = req;
        Intent payScreen = new Intent("com.huawei.hms.iap.PAY").putExtra("productId", req.getProductId());
        return Task.success(new PurchaseIntentResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS, payScreen)));
    }

    /**
     * The data intent is ignored; the reply comes from Iap.paidKey and the request kept by
     * createPurchaseIntent, while the real SDK parses the intent returned by the pay screen.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (Iap.paidKey == null) {
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null, "cancelled");
        }
        try {
            String token = UUID.randomUUID().toString();
            String purchase = new JSONObject().put("orderId", "IAP" + System.currentTimeMillis())
                    .put("productId", request.getProductId()).put("purchaseToken", token).put("purchaseState", 0)
                    .put("developerPayload", request.getDeveloperPayload()).toString();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(Iap.paidKey);
            signer.update(purchase.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.edit().putString(token, purchase + "\n" + signature).apply();
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, purchase, signature, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The price type in req is ignored and all owned purchases come back in one result with no
     * continuation token, unlike the real SDK, which can page them.
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> purchases = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (Object entry : owned.getAll().values()) {
            String[] parts = ((String) entry).split("\n");
            purchases.add(parts[0]);
            signatures.add(parts[1]);
        }
        return Task.success(new OwnedPurchasesResult(purchases, signatures));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        if (!owned.contains(req.getPurchaseToken())) {
            // Nothing owned under that token.
            return Task.failure(new IapApiException(new Status(60052, null)));
        }
        owned.edit().remove(req.getPurchaseToken()).apply();
        return Task.success(new ConsumeOwnedPurchaseResult());
    }
}
