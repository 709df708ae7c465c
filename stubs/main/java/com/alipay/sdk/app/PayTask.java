/*
 * Billing stand-in for the Alipay SDK's PayTask (the SDK is not served by any registry here).
 * It never takes a payment: payV2 always answers unpaid, in the SDK's result shape
 * (resultStatus, result, memo), and its memo names the environment that EnvUtils.setEnv chose last.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String getVersion() {
        return "0.0.0-standin";
    }

    /**
     * orderInfo and showPayLoading are ignored; the real call runs Alipay's checkout and waits.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "unpaid: Alipay stand-in, env " + EnvUtils.getEnv());
        return result;
    }
}
