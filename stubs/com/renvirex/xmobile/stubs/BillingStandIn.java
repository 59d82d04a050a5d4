package com.renvirex.xmobile.stubs;

import android.app.PendingIntent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service. It answers unpaid: no buy intent unless a caller
 * hands one in, and prices only for the products a caller priced.
 */
public class BillingStandIn extends IInAppBillingService.Stub {

    private Map<String, String> prices = new HashMap<>();
    private PendingIntent buyIntent;

    public void setPrice(String productId, String price) {
        prices.put(productId, price);
    }

    public void setBuyIntent(PendingIntent buyIntent) {
        this.buyIntent = buyIntent;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(productId)) {
                details.add("{\"productId\":\"" + productId + "\",\"price\":\"" + prices.get(productId) + "\"}");
            }
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Sets no RESPONSE_CODE, unlike Play, whose answers always carry one.
        Bundle answer = new Bundle();
        answer.putParcelable("BUY_INTENT", buyIntent);
        return answer;
    }
}
