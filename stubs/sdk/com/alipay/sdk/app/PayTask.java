/*
 * Stand-in for the Alipay SDK (a billing service, not served by any registry). It cannot pay: every
 * order answers resultStatus "4000" (payment failed), so nothing is ever paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "payment is not available");
        result.put("result", "");
        return result;
    }
}
