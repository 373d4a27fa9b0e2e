/*
 * Tests two product lookups against a local LookupServer stub that holds one product under CODE.
 * setUp starts the stub and points the lookups at it, and tearDown stops it and clears every
 * lookup system property. The Amazon test checks that the lookup is gated on three key properties
 * and then reads the result map. The Open Food Facts test checks that an error reply yields an
 * empty map and clears hasTitle. The tests read the keys title, description, productWebsite and
 * imageUrl0.
 */
package com.alvevik.collections.core.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvevik.collections.stubs.LookupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** The lookup rules the barcode scan rests on that the scan jobs don't reach: Amazon's keys and a failing server. */
@RunWith(RobolectricTestRunner.class)
public class ProductLookupTest {

    /**
     * The only barcode the stub knows; every lookup in both tests uses it.
     */
    private static final String CODE = "4006381333931";

    private LookupServer server;

    @Before
    public void setUp() throws Exception {
        // The last two arguments list the sources that serve this product, so both the Open Food
        // Facts and the Amazon lookups can find it.
        server = new LookupServer(Collections.singletonMap(CODE, new LookupServer.Product("Oat drink",
                "Barista edition", "https://example.com/oat.jpg", LookupServer.OPEN_FOOD_FACTS, LookupServer.AMAZON)));
        server.pointLookupsHere();
    }

    @After
    public void tearDown() {
        server.stop();
        // System properties are shared by the whole JVM, so a URL or key set by one test would
        // otherwise reach the tests that run after it.
        for (String property : new String[] {ProductLookup.OPEN_FOOD_FACTS_URL, ProductLookup.UPC_ITEM_DB_URL,
                ProductLookup.AMAZON_URL, ProductLookup.AMAZON_ACCESS_KEY, ProductLookup.AMAZON_SECRET_KEY,
                ProductLookup.AMAZON_PARTNER_TAG}) {
            System.clearProperty(property);
        }
    }

    @Test
    public void amazonIsUnavailableWithoutKeysAndWithThemSendsAnAws4AuthorizationHeader() {
        ProductLookup amazon = new AmazonProductLookup();
        // With no key properties set, the lookup reports itself unavailable and its lookup yields
        // an empty map.
        assertFalse(amazon.isAvailable());
        assertTrue(amazon.lookup(CODE).isEmpty());

        System.setProperty(ProductLookup.AMAZON_ACCESS_KEY, "AKIDEXAMPLE");
        System.setProperty(ProductLookup.AMAZON_SECRET_KEY, "secret");
        System.setProperty(ProductLookup.AMAZON_PARTNER_TAG, "shop-20");
        // All three properties (access key, secret key, partner tag) are set before availability
        // is checked again.
        assertTrue(amazon.isAvailable());
        // The server answers only a request whose Authorization header starts "AWS4-HMAC-SHA256";
        // it does not check the signature itself.
        Map<String, String> found = amazon.lookup(CODE);
        assertTrue(amazon.hasTitle());
        assertEquals("Oat drink", found.get("title"));
        assertEquals("Barista edition", found.get("description"));
        // The product page is built from the stub's base URL, "/dp/" and the barcode, which shows
        // that the Amazon lookup used the stub as its base URL.
        assertEquals(server.getUrl() + "/dp/" + CODE, found.get("productWebsite"));
        assertEquals("https://example.com/oat.jpg", found.get("imageUrl0"));
    }

    @Test
    public void aServerErrorGivesAnEmptyMapAndNoTitle() {
        ProductLookup openFoodFacts = new OpenFoodFactsLookup();
        // The first lookup succeeds, so the later empty map comes from the error reply and not
        // from an unknown code.
        assertEquals("Oat drink", openFoodFacts.lookup(CODE).get("title"));

        // a path the server doesn't serve: an error status with an HTML page
        System.setProperty(ProductLookup.OPEN_FOOD_FACTS_URL, server.getUrl() + "/down");
        assertTrue(openFoodFacts.lookup(CODE).isEmpty());
        // The same instance had a title after the first lookup, so hasTitle follows the latest
        // lookup only.
        assertFalse(openFoodFacts.hasTitle());
    }
}
