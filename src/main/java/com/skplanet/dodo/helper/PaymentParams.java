/*
 * Immutable value object for one payment, made through Builder. The constructor takes the two
 * required ids, the add methods set optional fields and return the builder for chaining, and build
 * copies everything into final fields. TaskFactory reads it through the getters to write the
 * request_payment command, adding gameUserId and promotionApplicable only when gameUserId is set.
 */
package com.skplanet.dodo.helper;

/**
 * The fields of one payment. appId and pId are required; the others may stay null.
 */
public class PaymentParams {

    private final String appId;
    private final String pId;
    private final String productName;
    private final String tId;
    private final String bpInfo;
    private final String gameUserId;
    /**
     * False unless the builder sets it. It reaches the command only together with gameUserId.
     */
    private final boolean promotionApplicable;

    /**
     * Private: instances come only from Builder.build, which passes itself so every field is
     * copied once.
     */
    private PaymentParams(Builder builder) {
        this.appId = builder.appId;
        this.pId = builder.pId;
        this.productName = builder.productName;
        this.tId = builder.tId;
        this.bpInfo = builder.bpInfo;
        this.gameUserId = builder.gameUserId;
        this.promotionApplicable = builder.promotionApplicable;
    }

    public String getAppId() {
        return appId;
    }

    public String getPId() {
        return pId;
    }

    public String getProductName() {
        return productName;
    }

    public String getTId() {
        return tId;
    }

    public String getBpInfo() {
        return bpInfo;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public boolean isPromotionApplicable() {
        return promotionApplicable;
    }

    public static class Builder {
        private final String appId;
        private final String pId;
        private String productName;
        private String tId;
        private String bpInfo;
        private String gameUserId;
        private boolean promotionApplicable;

        /**
         * Both ids are stored as given; nothing here checks them for null.
         */
        public Builder(String appId, String pId) {
            this.appId = appId;
            this.pId = pId;
        }

        public Builder addProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder addTid(String tId) {
            this.tId = tId;
            return this;
        }

        public Builder addBpInfo(String bpInfo) {
            this.bpInfo = bpInfo;
            return this;
        }

        public Builder addGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
            return this;
        }

        public Builder addPromotionApplicable(boolean promotionApplicable) {
            this.promotionApplicable = promotionApplicable;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values, so one builder can
         * produce several PaymentParams.
         */
        public PaymentParams build() {
            return new PaymentParams(this);
        }
    }
}
