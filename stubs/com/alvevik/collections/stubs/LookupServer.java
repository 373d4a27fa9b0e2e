// Stand-in for the OpenFoodFacts, UPCitemdb and Amazon Product Advertising servers: answers their
// barcode lookups on loopback, each in its service's JSON shape, from a product table given by the caller.
package com.alvevik.collections.stubs;

import com.alvevik.collections.core.lookup.ProductLookup;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LookupServer {
    public static final String OPEN_FOOD_FACTS = "openfoodfacts";
    public static final String UPC_ITEM_DB = "upcitemdb";
    public static final String AMAZON = "amazon";

    /** One product of the table: what it looks like and which services know it. */
    public static class Product {
        final String title;
        final String description;
        final String imageUrl;
        final Set<String> services;

        /** @param services any of OPEN_FOOD_FACTS, UPC_ITEM_DB, AMAZON */
        public Product(String title, String description, String imageUrl, String... services) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.services = new HashSet<>(Arrays.asList(services));
        }
    }

    private final Map<String, Product> products;
    private final HttpServer server;

    /** Starts serving the table (keyed by barcode) on an ephemeral port of 127.0.0.1. */
    public LookupServer(Map<String, Product> products) throws IOException {
        this.products = new HashMap<>(products);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/v0/product/", this::openFoodFacts);
        server.createContext("/prod/trial/lookup", this::upcItemDb);
        server.createContext("/paapi5/searchitems", this::amazon);
        server.start();
    }

    /** The base URL, without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's lookup URL settings here; the Amazon keys are left as they are. */
    public void pointLookupsHere() {
        System.setProperty(ProductLookup.OPEN_FOOD_FACTS_URL, getUrl());
        System.setProperty(ProductLookup.UPC_ITEM_DB_URL, getUrl());
        System.setProperty(ProductLookup.AMAZON_URL, getUrl());
    }

    public void stop() {
        server.stop(0);
    }

    private Product find(String barcode, String service) {
        Product product = products.get(barcode);
        return product != null && product.services.contains(service) ? product : null;
    }

    /** GET /api/v0/product/{barcode}.json */
    private void openFoodFacts(HttpExchange exchange) throws IOException {
        String barcode = exchange.getRequestURI().getPath().substring("/api/v0/product/".length()).replace(".json", "");
        Product p = find(barcode, OPEN_FOOD_FACTS);
        JsonObject json = p == null
                ? obj("code", barcode, "status", 0, "status_verbose", "product not found")
                : obj("code", barcode, "status", 1, "status_verbose", "product found", "product",
                        obj("code", barcode, "product_name", p.title, "generic_name", p.description,
                                "image_url", p.imageUrl));
        send(exchange, 200, json);
    }

    /** GET /prod/trial/lookup?upc={barcode} */
    private void upcItemDb(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String barcode = query != null && query.startsWith("upc=")
                ? URLDecoder.decode(query.substring(4), "UTF-8") : "";
        Product p = find(barcode, UPC_ITEM_DB);
        JsonArray items = p == null ? arr() : arr(obj("ean", barcode, "title", p.title,
                "description", p.description, "images", p.imageUrl == null ? arr() : arr(p.imageUrl)));
        send(exchange, 200, obj("code", "OK", "total", items.size(), "offset", 0, "items", items));
    }

    /** POST /paapi5/searchitems with {"Keywords": barcode, ...}; only checks that the Authorization header starts with AWS4-HMAC-SHA256, not the signature. */
    private void amazon(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256")) {
            send(exchange, 401, obj("Errors", arr(obj("Code", "IncompleteSignature",
                    "Message", "The request signature is missing."))));
            return;
        }
        JsonObject request = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8), JsonObject.class);
        String barcode = request.get("Keywords").getAsString();
        Product p = find(barcode, AMAZON);
        if (p == null) {
            send(exchange, 404, obj("Errors", arr(obj("Code", "NoResults",
                    "Message", "No results found for the request."))));
            return;
        }
        // The stub returns the barcode itself as the ASIN and always exactly one item, unlike
        // Amazon, where the ASIN is Amazon's own identifier and a keyword search can return
        // several items.
        JsonObject item = obj("ASIN", barcode, "DetailPageURL", getUrl() + "/dp/" + barcode,
                "ItemInfo", obj("Title", obj("DisplayValue", p.title),
                        "Features", obj("DisplayValues", arr(p.description))),
                "Images", obj("Primary", obj("Large", obj("URL", p.imageUrl))));
        send(exchange, 200, obj("SearchResult", obj("Items", arr(item), "TotalResultCount", 1)));
    }

    /** A JSON object from name, value pairs; values are JSON elements, strings or numbers. */
    private static JsonObject obj(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.add((String) pairs[i], tree(pairs[i + 1]));
        }
        return json;
    }

    private static JsonArray arr(Object... values) {
        JsonArray json = new JsonArray();
        for (Object value : values) {
            json.add(tree(value));
        }
        return json;
    }

    private static JsonElement tree(Object value) {
        return value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value);
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
