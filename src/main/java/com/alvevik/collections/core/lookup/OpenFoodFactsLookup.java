/*
 * Fetches the product JSON with a GET from the OPEN_FOOD_FACTS_URL property base or the public
 * server, and fills title, description and image only when the answer has a product object and
 * status "1"; otherwise the map stays empty.
 */
package com.alvevik.collections.core.lookup;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up a barcode in the OpenFoodFacts product database (API v0).
 */
public class OpenFoodFactsLookup extends ProductLookup {

    @Override
    protected Map<String, String> query(String barcode) throws IOException {
        String base = System.getProperty(OPEN_FOOD_FACTS_URL, "https://world.openfoodfacts.org");
        // The barcode is URL-encoded so that it stays a single path segment.
        JsonObject json = fetch(base + "/api/v0/product/" + URLEncoder.encode(barcode, "UTF-8") + ".json", null, null);

        Map<String, String> result = new HashMap<>();
        JsonObject product = child(json, "product");
        // status 1 = found, 0 = unknown barcode
        if (product != null && "1".equals(text(json, "status"))) {
            result.put("title", text(product, "product_name"));
            result.put("description", text(product, "generic_name"));
            addImage(result, text(product, "image_url"));
        }
        return result;
    }
}
