package cn.m4399.recharge.utils;

import android.os.Bundle;

import cn.m4399.iab.iabutil.IabResult;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Signs the purchase bundle sent to the payment helper app and checks the result it sends back.
 */
public class SdkSecurity {
    private static final String PURCHASE_SIGN = "sdk_sign";
    private static final String RESULT_SIGN = "sign";
    private static final String RESULT_ORDER = "order";

    /**
     * Puts "sdk_sign" = MD5 of every other key in name order, joined as "k=v&k=v".
     */
    public static void signPurchase(Bundle bundle) {
        // The keys are copied, so removing the old sign from the list leaves the bundle as it is
        // until the new sign overwrites it.
        List<String> keys = new ArrayList<String>(bundle.keySet());
        // An earlier sign is left out, so signing the same bundle twice gives the same value.
        keys.remove(PURCHASE_SIGN);
        // Sorting makes the string independent of the bundle's order, e.g. {b=2, a=1} gives
        // "a=1&b=2".
        Collections.sort(keys);

        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A value goes in through its string form, so a null value is written as "null".
            sb.append(key).append('=').append(bundle.get(key));
        }
        bundle.putString(PURCHASE_SIGN, StringUtils.strToMd5(sb.toString()));
    }

    /**
     * A result is legal when its "sign" is the MD5 of "code|message", with "|order" added when
     * the bundle carries an order.
     */
    public static boolean validateResult(Bundle result) {
        if (result == null || !result.containsKey(IabResult.RESPONSE_CODE)) {
            return false;
        }
        String sign = result.getString(RESULT_SIGN);
        if (sign == null) {
            return false;
        }

        String message = result.getString(IabResult.RESPONSE_MESSAGE);
        StringBuilder sb = new StringBuilder();
        // e.g. code 0, message "ok" and order "123" give the MD5 of "0|ok|123"; a missing message
        // counts as "".
        sb.append(result.getInt(IabResult.RESPONSE_CODE)).append('|')
                .append(message == null ? "" : message);
        if (result.containsKey(RESULT_ORDER)) {
            sb.append('|').append(result.getString(RESULT_ORDER));
        }
        return sign.equals(StringUtils.strToMd5(sb.toString()));
    }
}
