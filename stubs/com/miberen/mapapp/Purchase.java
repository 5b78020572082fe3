package com.miberen.mapapp;

/**
 * Stand-in for the in-app billing library's purchase record, as InAppBillingManager, ItemRegistry
 * and BillingUtils read it. The billing stand-in (BillingHelper) never creates one: only a test's
 * own call may make a purchase.
 */
class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;
    private final long purchaseTime;
    private final int purchaseState;

    Purchase(String itemType, String sku, String developerPayload, long purchaseTime, int purchaseState) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    String getItemType() {
        return itemType;
    }

    String getSku() {
        return sku;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    long getPurchaseTime() {
        return purchaseTime;
    }

    /** 0: purchased. */
    int getPurchaseState() {
        return purchaseState;
    }
}
