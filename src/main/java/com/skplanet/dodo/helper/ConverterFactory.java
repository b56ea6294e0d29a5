/*
 * Supplies one shared, stateless Converter that maps the service's reply JSON to a Response and
 * the verification JSON to a VerifyReceipt. Both parsers read fields with the opt getters, so
 * absent keys become empty strings, 0 or false, and absent arrays become empty lists. Only text
 * that is not a JSON object, or a product entry that is not an object, makes them print the
 * exception and return null.
 */
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;
import com.skplanet.dodo.pdu.VerifyReceipt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ConverterFactory {

    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final Converter CONVERTER = new Converter();

    private ConverterFactory() {}

    public static Converter getConverter() {
        return CONVERTER;
    }

    /**
     * Turns reply JSON into pdus. Missing fields read as "", 0 or false; text that is no JSON object gives null.
     */
    public static class Converter {

        public Response fromJson(String json) {
            try {
                JSONObject object = new JSONObject(json);
                // Absent, or not an object: either way the Response gets a null result.
                JSONObject result = object.optJSONObject("result");
                // Example: {"method":"m","code":"0000"} gives method "m", code "0000", message ""
                // and a null result.
                return new Response(object.optString("method"), object.optString("code"), object.optString("message"),
                        result == null ? null : new Response.Result(result.optString("txid"), result.optString("receipt"),
                                products(result.optJSONArray("product"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public VerifyReceipt fromJson2VerifyReceipt(String json) {
            try {
                JSONObject object = new JSONObject(json);
                List<VerifyReceipt.Product> products = new ArrayList<>();
                JSONArray array = object.optJSONArray("product");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // getJSONObject rather than opt: an entry that is not an object throws, and
                    // the whole receipt becomes null.
                    JSONObject p = array.getJSONObject(i);
                    products.add(new VerifyReceipt.Product(p.optString("appid"), p.optString("txid"), p.optString("product_id")));
                }
                return new VerifyReceipt(object.optInt("status"), object.optString("detail"), object.optString("message"), products);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A missing array gives an empty list, so Result.product is never null. Example:
         * [{"id":"a","price":7}] gives one Product with name "", price 7 and purchasability false.
         */
        private static List<Response.Product> products(JSONArray array) throws JSONException {
            List<Response.Product> products = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject p = array.getJSONObject(i);
                products.add(new Response.Product(p.optString("id"), p.optString("name"), p.optString("type"),
                        p.optInt("price"), p.optBoolean("purchasability"), p.optString("status")));
            }
            return products;
        }
    }
}
