/*
 * query builds a SearchItems request with the barcode as keywords, posts it to the chosen
 * marketplace host or the AMAZON_URL property, and maps the first item's title, features, detail
 * page and large primary image into the result map. The marketplace row is chosen once in the
 * constructor. isAvailable needs that row plus all three key properties; without them query
 * returns an empty map before any network call. signedHeaders signs the exact body that is sent,
 * using sha256, hmac and hex.
 */
package com.alvevik.collections.core.lookup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Looks up a barcode with the Amazon Product Advertising API 5.0 (SearchItems), signed with AWS
 * Signature Version 4. Needs the access key, secret key and partner tag settings.
 */
public class AmazonProductLookup extends ProductLookup {
    /**
     * SERVICE and TARGET go both into the signed text and into the sent headers, so they must stay
     * the same in both.
     */
    private static final String SERVICE = "ProductAdvertisingAPI";
    private static final String TARGET = "com.amazon.paapi5.v1.ProductAdvertisingAPIv1.SearchItems";
    private static final String PATH = "/paapi5/searchitems";

    /** Country, marketplace, API host, AWS region. */
    private static final String[][] MARKETPLACES = {
            {"US", "www.amazon.com", "webservices.amazon.com", "us-east-1"},
            {"CA", "www.amazon.ca", "webservices.amazon.ca", "us-east-1"},
            {"GB", "www.amazon.co.uk", "webservices.amazon.co.uk", "eu-west-1"},
            {"DE", "www.amazon.de", "webservices.amazon.de", "eu-west-1"},
            {"FR", "www.amazon.fr", "webservices.amazon.fr", "eu-west-1"},
            {"ES", "www.amazon.es", "webservices.amazon.es", "eu-west-1"},
            {"IT", "www.amazon.it", "webservices.amazon.it", "eu-west-1"},
            {"JP", "www.amazon.co.jp", "webservices.amazon.co.jp", "us-west-2"},
    };

    /** The chosen row of MARKETPLACES, or null when the country has none. */
    private final String[] marketplace;

    /** Uses the US marketplace. */
    public AmazonProductLookup() {
        this(false);
    }

    /**
     * @param local true for the marketplace of the device's country, false for the US one
     */
    public AmazonProductLookup(boolean local) {
        // With local true a device country of "DE" picks the amazon.de row with region eu-west-1.
        // A country missing from the table leaves marketplace null, which makes isAvailable false.
        String country = local ? Locale.getDefault().getCountry() : "US";
        String[] found = null;
        // There is no break, so the last matching row would win; the country codes in the table
        // are distinct.
        for (String[] row : MARKETPLACES) {
            if (row[0].equals(country)) {
                found = row;
            }
        }
        marketplace = found;
    }

    @Override
    public boolean isAvailable() {
        return marketplace != null && isSet(AMAZON_ACCESS_KEY) && isSet(AMAZON_SECRET_KEY)
                && isSet(AMAZON_PARTNER_TAG);
    }

    @Override
    protected Map<String, String> query(String barcode) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (!isAvailable()) {
            return result;
        }
        JsonObject request = new JsonObject();
        request.addProperty("Keywords", barcode);
        request.addProperty("PartnerTag", System.getProperty(AMAZON_PARTNER_TAG));
        request.addProperty("PartnerType", "Associates");
        request.addProperty("Marketplace", marketplace[1]);
        JsonArray resources = new JsonArray();
        resources.add("ItemInfo.Title");
        resources.add("ItemInfo.Features");
        resources.add("Images.Primary.Large");
        request.add("Resources", resources);
        // The body is serialized once, and this same string is both sent and hashed into the
        // signature.
        String body = request.toString();

        // The override replaces only the scheme and host; PATH is still appended, and the signing
        // region still comes from the marketplace row.
        String url = System.getProperty(AMAZON_URL, "https://" + marketplace[2]) + PATH;
        JsonObject json = fetch(url, body, signedHeaders(new URL(url), body));

        JsonObject searchResult = child(json, "SearchResult");
        // No SearchResult, or an empty or non-array Items, gives the empty map.
        if (searchResult == null || !searchResult.has("Items") || !searchResult.get("Items").isJsonArray()
                || searchResult.getAsJsonArray("Items").size() == 0) {
            return result;
        }
        JsonObject item = searchResult.getAsJsonArray("Items").get(0).getAsJsonObject();
        // text returns "" for a missing title, so the title may be empty.
        result.put("title", text(child(item, "ItemInfo", "Title"), "DisplayValue"));

        // the notes are HTML, so the features go on separate lines
        StringBuilder description = new StringBuilder();
        JsonObject features = child(item, "ItemInfo", "Features");
        if (features != null && features.has("DisplayValues") && features.get("DisplayValues").isJsonArray()) {
            for (JsonElement feature : features.getAsJsonArray("DisplayValues")) {
                if (feature.isJsonPrimitive()) {
                    // The separator goes only between features, so two features become "A<br/>B".
                    if (description.length() > 0) description.append("<br/>");
                    description.append(feature.getAsString());
                }
            }
        }
        result.put("description", description.toString());

        String page = text(item, "DetailPageURL");
        // productWebsite is added only when the item has a detail page URL.
        if (page.length() > 0) {
            result.put("productWebsite", page);
        }
        // A missing image gives "", which addImage skips because it is not an http(s) URL.
        addImage(result, text(child(item, "Images", "Primary", "Large"), "URL"));
        return result;
    }

    /** The request headers with an AWS Signature Version 4 Authorization header. */
    private Map<String, String> signedHeaders(URL url, String body) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The basic-format UTC timestamp; its first eight characters are the date used in the
        // credential scope.
        String amzDate = format.format(new Date());
        String scope = amzDate.substring(0, 8) + "/" + marketplace[3] + "/" + SERVICE + "/aws4_request";
        // Appends the port only when the URL names one, so the signed host matches an override URL
        // with an explicit port.
        String host = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();

        String signedNames = "content-encoding;host;x-amz-date;x-amz-target";
        // The canonical request holds the method, the path, an empty query string, the four
        // lower-case headers with their values and a blank line, the signed header list, and the
        // body hash. signedNames must stay alphabetical and match the headers actually sent.
        String canonicalRequest = "POST\n" + url.getPath() + "\n\n"
                + "content-encoding:amz-1.0\n" + "host:" + host + "\n"
                + "x-amz-date:" + amzDate + "\n" + "x-amz-target:" + TARGET + "\n\n"
                + signedNames + "\n" + hex(sha256(body));
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest));

        byte[] key = ("AWS4" + System.getProperty(AMAZON_SECRET_KEY)).getBytes(StandardCharsets.UTF_8);
        // The scope splits into date, region, service and "aws4_request", so the signing key is an
        // HMAC chain over those four, in that order, starting from "AWS4" plus the secret.
        for (String part : scope.split("/")) {
            key = hmac(key, part);
        }
        String signature = hex(hmac(key, stringToSign));

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "amz-1.0");
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("X-Amz-Date", amzDate);
        headers.put("X-Amz-Target", TARGET);
        headers.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + System.getProperty(AMAZON_ACCESS_KEY)
                + "/" + scope + ", SignedHeaders=" + signedNames + ", Signature=" + signature);
        return headers;
    }

    private static boolean isSet(String property) {
        String value = System.getProperty(property);
        // A blank value counts as unset.
        return value != null && value.trim().length() > 0;
    }

    private static byte[] sha256(String text) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Rewrapped so ProductLookup.lookup catches it as an IOException and returns an empty
            // map.
            throw new IOException(e);
        }
    }

    private static byte[] hmac(byte[] key, String text) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %x adds 256 to negative values, so each byte gives two
            // lower-case digits, e.g. -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
