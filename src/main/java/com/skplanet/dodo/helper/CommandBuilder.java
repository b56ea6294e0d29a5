/*
 * Produces the JSON command strings for the plugin's fixed methods. Each public method only
 * chooses the method name and whether an action and product ids apply, and build assembles the
 * text.
 */
package com.skplanet.dodo.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Writes the command text that the service reads: {"method": name, "param": {"appid", "action", "product_id": [...]}}.
 * A null action or productIds is left out.
 */
public class CommandBuilder {

    public String requestProductInfo(String appId) {
        return build("request_product_info", appId, null, null);
    }

    public String requestPurchaseHistory(String appId, String... productIds) {
        return build("request_purchase_history", appId, null, productIds);
    }

    public String checkPurchasability(String appId, String... productIds) {
        return build("check_purchasability", appId, null, productIds);
    }

    public String changeProductProperties(String appId, String action, String... productIds) {
        return build("change_product_properties", appId, action, productIds);
    }

    /**
     * Example: checkPurchasability("A", "p1") gives method "check_purchasability" and a param with
     * appid "A" and product_id ["p1"]. Because put drops a null action, that key is absent.
     */
    private static String build(String method, String appId, String action, String[] productIds) {
        try {
            JSONObject param = new JSONObject().put("appid", appId).put("action", action);
            // Only an explicit null array skips the key. Calling with no varargs still builds an
            // empty product_id array.
            if (productIds != null) {
                param.put("product_id", new JSONArray(Arrays.asList(productIds)));
            }
            return new JSONObject().put("method", method).put("param", param).toString();
        } catch (JSONException e) {
            // Wrapped as an unchecked exception so callers need no JSONException handling.
            throw new IllegalArgumentException(e);
        }
    }
}
