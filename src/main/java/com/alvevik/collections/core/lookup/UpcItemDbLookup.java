/*
 * Sends a GET to the trial lookup with the URL-encoded barcode, at the UPC_ITEM_DB_URL property
 * base or the public host. When the code is "OK" and there are items, it maps the first item's
 * title, its description and each of its http(s) image strings, in order, to imageUrl0, imageUrl1
 * and so on.
 */
package com.alvevik.collections.core.lookup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up a barcode with the free trial lookup of UPCitemdb.
 */
public class UpcItemDbLookup extends ProductLookup {

    @Override
    protected Map<String, String> query(String barcode) throws IOException {
        String base = System.getProperty(UPC_ITEM_DB_URL, "https://api.upcitemdb.com");
        JsonObject json = fetch(base + "/prod/trial/lookup?upc=" + URLEncoder.encode(barcode, "UTF-8"), null, null);

        Map<String, String> result = new HashMap<>();
        // a miss is code "OK" with no items; errors carry another code
        if ("OK".equals(text(json, "code")) && json.has("items") && json.get("items").isJsonArray()) {
            JsonArray items = json.getAsJsonArray("items");
            // Only the first item is used; a first item that is not an object leaves the map
            // empty.
            if (items.size() > 0 && items.get(0).isJsonObject()) {
                JsonObject item = items.get(0).getAsJsonObject();
                result.put("title", text(item, "title"));
                result.put("description", text(item, "description"));
                if (item.has("images") && item.get("images").isJsonArray()) {
                    for (JsonElement image : item.getAsJsonArray("images")) {
                        if (image.isJsonPrimitive()) {
                            addImage(result, image.getAsString());
                        }
                    }
                }
            }
        }
        return result;
    }
}
