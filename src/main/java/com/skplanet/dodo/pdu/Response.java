/*
 * Public final holders for a parsed service reply, filled by Converter.fromJson. The top level
 * carries method, code and message, and the nested Result carries the transaction id, receipt and
 * product list. There is no logic beyond the constructors.
 */
package com.skplanet.dodo.pdu;

import java.util.List;

/**
 * The service's reply to a command or a payment. A blank reply has empty strings and no result.
 */
public class Response {

    public final String method;
    public final String code;
    public final String message;
    /**
     * Null when the reply has no result object.
     */
    public final Result result;

    public Response(String method, String code, String message, Result result) {
        this.method = method;
        this.code = code;
        this.message = message;
        this.result = result;
    }

    /**
     * txid and receipt are those of a payment.
     */
    public static class Result {
        public final String txid;
        public final String receipt;
        /**
         * Empty rather than null when no products are listed, because the converter always builds
         * a list.
         */
        public final List<Product> product;

        public Result(String txid, String receipt, List<Product> product) {
            this.txid = txid;
            this.receipt = receipt;
            this.product = product;
        }
    }

    public static class Product {
        public final String id;
        public final String name;
        public final String type;
        /**
         * A missing price reads as 0 and a missing purchasability as false.
         */
        public final int price;
        public final boolean purchasability;
        public final String status;

        public Product(String id, String name, String type, int price, boolean purchasability, String status) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.price = price;
            this.purchasability = purchasability;
            this.status = status;
        }
    }
}
