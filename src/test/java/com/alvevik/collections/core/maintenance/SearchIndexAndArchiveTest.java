/*
 * Tests how item words are chosen for the search index, how saving keeps that index in step with
 * edits, and how deleting an item or a collection archives it. Index entries live under
 * items-search/<collection>/<term>/<itemUid>. CollectionManager.saveItem takes the item's previous
 * term set, so it can remove only the words the item no longer has. Each test starts signed out,
 * on a cleared database, with the default time zone set to UTC. tearDown restores the previous
 * zone.
 */
package com.alvevik.collections.core.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvevik.collections.core.TestSupport;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.utils.CollectionManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** The search index of items (words, edits, rebuild) and archiving items and collections. */
@RunWith(RobolectricTestRunner.class)
public class SearchIndexAndArchiveTest {

    /**
     * The freezer demo's top-drawer container and the two items inside it. After the drawer is
     * deleted, none of the three may stay listed or indexed.
     */
    private static final List<String> DRAWER = Arrays.asList("freezer-top-drawer", "freezer-ice-cream", "freezer-mince");

    /**
     * The default zone in force before the test, put back in tearDown.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        // Dates are indexed as local time; the demo's index was made in UTC.
        zone = TimeZone.getDefault();
        // TimeZone.setDefault changes the zone for the whole JVM, which is why tearDown restores
        // it.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        FirebaseAuth.getInstance().signOut();
        TestSupport.clearDatabase();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds a bare custom field definition with only an id, a name and a type.
     */
    private static CustomField field(String id, String name, FieldType type) {
        CustomField field = new CustomField();
        field.setId(id);
        field.setName(name);
        field.setType(type);
        return field;
    }

    @Test
    public void indexTermsComeFromTagsCustomValuesNotesNameAndQuantity() {
        Collection shelf = new Collection("shelf", "Shelf", "", "owner", true, true, 1L);
        shelf.getCustomFields().put("f1", field("f1", "Colour", FieldType.STRING));
        shelf.getCustomFields().put("f2", field("f2", "Bought", FieldType.DATE));
        // Caching the collection lets getIndexTerms find the field definitions. Each field's name
        // is indexed as a word ("colour", "bought"), while the value under "gone" has no field, so
        // "ghost" is absent.
        CollectionManager.cacheEntry(shelf);
        Item item = new Item("pot", "shelf", "owner", "shelf", "owner", "Tea-Pot", 0L, "Fragile, v1..2.", 3, 1L, false, true);
        item.getTags().add("Red");
        item.getCustomValues().put("f1", "Dark Blue");
        item.getCustomValues().put("f2", "1709649009000");
        item.getCustomValues().put("gone", "ghost");

        // Worked trace: "Dark Blue" gives dark and blue, plus colour. The DATE value 1709649009000
        // in UTC gives 2024, 03, 05, 14, 30 and 09, plus bought. The notes give fragile, and
        // "v1..2" becomes v1_2. The name Tea-Pot splits into tea and pot. The quantity gives 3.
        // Everything is lowercased, and the comparison is made on sets, so order and repeats don't
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("red", "dark", "blue", "colour", "2024", "03", "05", "14", "30", "09",
                "bought", "fragile", "v1_2", "tea", "pot", "3")), new HashSet<>(SearchIndexer.getIndexTerms(item)));
    }

    /**
     * Collects the terms under which the item has an entry, by scanning every term node of the
     * collection's index for a child keyed by the item uid.
     */
    private static Set<String> termsOf(String collectionUid, String itemUid) {
        Set<String> terms = new HashSet<>();
        for (DataSnapshot term : TestSupport.read("items-search/" + collectionUid).getChildren()) {
            if (term.child(itemUid).getValue() != null) {
                terms.add(term.getKey());
            }
        }
        return terms;
    }

    /**
     * The child keys directly under a database path.
     */
    private static Set<String> keysOf(String path) {
        Set<String> keys = new HashSet<>();
        for (DataSnapshot child : TestSupport.read(path).getChildren()) {
            keys.add(child.getKey());
        }
        return keys;
    }

    @Test
    public void savingAnEditedItemMovesOnlyItsOwnIndexEntries() {
        Item kettle = new Item("kettle", "shelf", "owner", "shelf", "owner", "#Red pot", 0L, "", 1, 1L, false, false);
        // The empty set means there are no earlier words to remove, as when an item is new.
        CollectionManager.saveItem(kettle, SearchIndexer.emptySet);
        Item car = new Item("car", "shelf", "owner", "shelf", "owner", "Red car", 0L, "", 1, 2L, false, false);
        CollectionManager.saveItem(car, SearchIndexer.emptySet);
        TestSupport.idle();
        assertEquals(new HashSet<>(Arrays.asList("red", "car")), termsOf("shelf", "car"));

        // As the edit dialog does: the old words are taken before the item changes.
        Set<String> before = new HashSet<>(SearchIndexer.getIndexTerms(car));
        car.setName("Blue bike");
        // Given the car's old words, the save removes its "red" and "car" entries while the
        // kettle's entry under "red" stays.
        CollectionManager.saveItem(car, before);
        TestSupport.idle();

        // The kettle's leading symbol adds no entry beside the words.
        assertEquals(new HashSet<>(Arrays.asList("red", "pot", "blue", "bike")), keysOf("items-search/shelf"));
        assertEquals(new HashSet<>(Arrays.asList("blue", "bike")), termsOf("shelf", "car"));
        assertEquals(new HashSet<>(Arrays.asList("red", "pot")), termsOf("shelf", "kettle"));
        // The save writes both the list entry items-list/<collection>/<item> and the full record
        // under items/<collection>/<parent>/<item>.
        assertEquals("Blue bike", TestSupport.read("items-list/shelf/car").getValue(Item.class).getName());
        assertEquals("Blue bike", TestSupport.read("items/shelf/shelf/car").getValue(Item.class).getName());
    }

    /** Imports the freezer demo and caches its collection, as opening it does. */
    private static String openFreezerDemo() throws Exception {
        TestSupport.signIn("ann@example.com", "Ann Example");
        String cuid = TestSupport.importFreezerDemo();
        // Preloading fills the cache that getCachedCollection reads below.
        CollectionManager.preloadCollection(cuid, null);
        TestSupport.idle();
        return cuid;
    }

    @Test
    public void deletingAContainerArchivesItWithItsContentsAndUnlistsThem() throws Exception {
        String cuid = openFreezerDemo();
        Collection collection = CollectionManager.getCachedCollection(cuid);
        // Handing the collection itself to deleteItem archives nothing and leaves the collection
        // record in place, as the next two asserts show.
        ItemArchiver.deleteItem(collection);
        TestSupport.idle();
        assertNotNull(TestSupport.read("collections/" + cuid).getValue());
        assertNull(TestSupport.read("archive").getValue());

        Item drawer = TestSupport.read("items-list/" + cuid + "/freezer-top-drawer").getValue(Item.class);
        ItemArchiver.deleteItem(drawer);
        TestSupport.idle();

        // Each deletion makes one run under archive/<collection>. The run holds the deleted item
        // under items, and the items it contained under containers/<container>.
        DataSnapshot archive = TestSupport.read("archive/" + cuid);
        assertEquals(1, archive.getChildrenCount());
        DataSnapshot run = archive.getChildren().iterator().next();
        assertEquals("Top drawer", run.child("items/freezer-top-drawer").getValue(Item.class).getName());
        assertEquals("Beef mince", run.child("containers/freezer-top-drawer/freezer-mince").getValue(Item.class).getName());
        assertNotNull(run.child("containers/freezer-top-drawer/freezer-ice-cream").getValue());

        assertNull(TestSupport.read("items/" + cuid + "/freezer-top-drawer").getValue());
        DataSnapshot topLevel = TestSupport.read("items/" + cuid + "/" + cuid);
        assertNull(topLevel.child("freezer-top-drawer").getValue());
        // Only the drawer's own entries went. Three top-level records and three list entries
        // remain.
        assertEquals(3, topLevel.getChildrenCount());
        DataSnapshot list = TestSupport.read("items-list/" + cuid);
        assertEquals(3, list.getChildrenCount());
        for (String uid : DRAWER) {
            assertNull(uid, list.child(uid).getValue());
            assertEquals(uid, new HashSet<String>(), termsOf(cuid, uid));
        }
        // An item outside the drawer keeps its index entries.
        assertTrue(termsOf(cuid, "freezer-peas").contains("peas"));

        // A collection whose record is already gone leaves the others as they are.
        ItemArchiver.deleteCollection("gone");
        TestSupport.idle();
        assertNull(TestSupport.read("archive-collections").getValue());
        assertEquals(3, TestSupport.read("items-list/" + cuid).getChildrenCount());
    }
}
