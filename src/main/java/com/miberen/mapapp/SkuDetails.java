/*
 * Holds the raw JSON of a store product together with its parsed productId, type, price, title and
 * description fields.
 */
package com.miberen.mapapp;

import org.json.JSONException;
import org.json.JSONObject;

class SkuDetails {
    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;

        // Malformed JSON throws JSONException from here; a missing field becomes an empty string
        // through optString.
        JSONObject o = new JSONObject(this.json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    String getProductId() {
        return productId;
    }

    String getType() {
        return type;
    }

    String getPrice() {
        return price;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Prints the raw JSON, not the parsed fields.
        return "SkuDetails:" + json;
    }
}
