package com.alvevik.collections.core.lookup;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up a product by its barcode at an online service. The result map has the keys "title",
 * "description" (never null), optionally "productWebsite", and "imageUrl0", "imageUrl1", ...
 * (http(s) URLs).
 */
public abstract class ProductLookup {
    /** System property: base URL of the OpenFoodFacts server. */
    public static final String OPEN_FOOD_FACTS_URL = "lookup.openfoodfacts.url";
    /** System property: base URL of the UPCitemdb server. */
    public static final String UPC_ITEM_DB_URL = "lookup.upcitemdb.url";
    /** System property: base URL of the Amazon Product Advertising server (default: the marketplace host). */
    public static final String AMAZON_URL = "lookup.amazon.url";
    /** System property: Amazon Product Advertising access key. */
    public static final String AMAZON_ACCESS_KEY = "lookup.amazon.accessKey";
    /** System property: Amazon Product Advertising secret key. */
    public static final String AMAZON_SECRET_KEY = "lookup.amazon.secretKey";
    /** System property: Amazon Associates partner tag. */
    public static final String AMAZON_PARTNER_TAG = "lookup.amazon.partnerTag";

    private static final String TAG = "ProductLookup";
    private static final int TIMEOUT_MS = 10000;

    private Map<String, String> lastResult = new HashMap<>();

    /**
     * Blocks until the service answers. Never returns null: a miss or an error gives an empty map.
     */
    public Map<String, String> lookup(String barcode) {
        Map<String, String> result;
        try {
            result = query(barcode);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, getClass().getSimpleName() + " failed for " + barcode, e);
            result = new HashMap<>();
        }
        lastResult = result;
        return result;
    }

    /**
     * @return whether the last result of this lookup has a non-blank title
     */
    public boolean hasTitle() {
        String title = lastResult.get("title");
        return title != null && title.trim().length() > 0;
    }

    /**
     * @return whether this source may be queried at all
     */
    public boolean isAvailable() {
        return true;
    }

    /** Asks the service; returns the result map, empty on a miss. */
    protected abstract Map<String, String> query(String barcode) throws IOException;

    /**
     * Sends a GET (body null) or a POST and parses the answer as a JSON object, also on an error
     * status. An empty or non-object answer gives an empty object.
     */
    protected static JsonObject fetch(String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return new JsonObject();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement json = new Gson().fromJson(reader, JsonElement.class);
                return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The object at the given path of member names, or null. */
    protected static JsonObject child(JsonObject json, String... path) {
        for (String name : path) {
            if (json == null || !json.has(name) || !json.get(name).isJsonObject()) {
                return null;
            }
            json = json.getAsJsonObject(name);
        }
        return json;
    }

    /** The string member, or "" when missing. */
    protected static String text(JsonObject json, String name) {
        if (json == null || !json.has(name) || !json.get(name).isJsonPrimitive()) {
            return "";
        }
        return json.get(name).getAsString();
    }

    /** Adds the url as the next "imageUrl" key if it is an http(s) URL. */
    protected static void addImage(Map<String, String> result, String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            int i = 0;
            while (result.containsKey("imageUrl" + i)) {
                i++;
            }
            result.put("imageUrl" + i, url);
        }
    }
}
