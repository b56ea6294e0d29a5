/*
 * Holds the parsed verification reply built by Converter.fromJson2VerifyReceipt: a status, detail
 * and message, plus products identified by app id, transaction id and product id.
 */
package com.skplanet.dodo.pdu;

import java.util.List;

/**
 * The verification server's reply. status 0 means the transaction is paid, and product holds its purchase.
 */
public class VerifyReceipt {

    public final int status;
    public final String detail;
    public final String message;
    /**
     * Empty when the reply has no product array.
     */
    public final List<Product> product;

    public VerifyReceipt(int status, String detail, String message, List<Product> product) {
        this.status = status;
        this.detail = detail;
        this.message = message;
        this.product = product;
    }

    public static class Product {
        public final String appid;
        public final String txid;
        public final String productId;

        public Product(String appid, String txid, String productId) {
            this.appid = appid;
            this.txid = txid;
            this.productId = productId;
        }
    }
}
