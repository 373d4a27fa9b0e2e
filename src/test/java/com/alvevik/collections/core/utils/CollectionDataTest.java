/*
 * These Robolectric tests check what the data helpers write to the database and read back from it.
 * setUp signs out and clears the database, so each test starts with no user and empty trees. The
 * tests cover the freezer and coin demo imports and the nested, flat and search trees they fill,
 * and the deletion of a user's collections with all four trees. They also cover
 * ExpiryUtils.getExpiringItem choosing among items stored through SearchIndexer, and
 * UserUtils.syncCurrentUser creating or renewing the users record. After each write or
 * asynchronous call a test calls TestSupport.idle before it reads the results back.
 */
package com.alvevik.collections.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvevik.collections.core.TestSupport;
import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/** Data jobs: the demo collections, the expiring-item lookup and the user record. */
@RunWith(RobolectricTestRunner.class)
public class CollectionDataTest {

    /**
     * One hour in milliseconds (3,600,000), used to place expiry times relative to today's
     * midnight.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Before
    public void setUp() {
        // Both steps keep a user or data from an earlier test out of this one; the expiry test
        // asserts that the lookup starts empty.
        FirebaseAuth.getInstance().signOut();
        TestSupport.clearDatabase();
    }

    @Test
    public void freezerDemoWritesTheCollectionAndTheTreesLaterJobsRead() throws Exception {
        String uid = TestSupport.signIn("ann@example.com", "Ann Example");
        String cuid = TestSupport.importFreezerDemo();

        assertEquals(Boolean.TRUE, TestSupport.read("user-collections/" + uid + "/" + cuid).getValue());
        Collection collection = TestSupport.read("collections/" + cuid).getValue(Collection.class);
        assertEquals(cuid, collection.getUid());
        assertEquals(uid, collection.getOwner());
        assertEquals(Role.ADMIN, collection.getUserRoles().get(uid));
        assertEquals(4, collection.getTags().size());
        assertEquals(FieldType.INTEGER, collection.getCustomFields().get("1796083200002").getType());

        // items/<cuid>/<parent>/<uid>: the drawer's contents sit under the drawer.
        Map<String, Item> tree = new HashMap<>();
        // Two levels: parent keys, then item keys under each parent. Each item's own uid and
        // parentUid must match its path, so an item written under the wrong parent fails here.
        for (DataSnapshot parent : TestSupport.read("items/" + cuid).getChildren()) {
            for (DataSnapshot child : parent.getChildren()) {
                Item item = child.getValue(Item.class);
                assertEquals(child.getKey(), item.getUid());
                assertEquals(parent.getKey(), item.getParentUid());
                assertEquals(cuid, item.getCollectionUid());
                assertEquals(uid, item.getOwner());
                tree.put(item.getUid(), item);
            }
        }
        // The map is keyed by uid, so the same uid under two parents would leave fewer than six
        // entries.
        assertEquals(6, tree.size());
        assertEquals("freezer-top-drawer", tree.get("freezer-mince").getParentUid());
        assertTrue(tree.get("freezer-top-drawer").isContainer());

        // items-list/<cuid>: the same items, flat.
        DataSnapshot list = TestSupport.read("items-list/" + cuid);
        assertEquals(6, list.getChildrenCount());
        for (DataSnapshot child : list.getChildren()) {
            assertEquals(tree.get(child.getKey()), child.getValue(Item.class));
        }

        // items-search/<cuid>/<term>/<uid>: every entry names a listed item.
        DataSnapshot search = TestSupport.read("items-search/" + cuid);
        assertEquals(Boolean.TRUE, search.child("peas/freezer-peas").getValue());
        for (DataSnapshot term : search.getChildren()) {
            for (DataSnapshot entry : term.getChildren()) {
                // The message names the term and uid, so a failure shows which index entry points
                // at an unknown item.
                assertTrue(term.getKey() + "/" + entry.getKey(), tree.containsKey(entry.getKey()));
            }
        }

        // The other sample maps into the model classes too.
        DefaultDataLoader.importCoinCollection(RuntimeEnvironment.getApplication());
        TestSupport.idle();
        // Any link other than the freezer demo's is taken as the coin import, the only other
        // collection created for this user in this test.
        for (DataSnapshot linked : TestSupport.read("user-collections/" + uid).getChildren()) {
            if (!linked.getKey().equals(cuid)) {
                assertEquals("Coins", TestSupport.read("collections/" + linked.getKey()).getValue(Collection.class).getName());
                DataSnapshot coins = TestSupport.read("items-list/" + linked.getKey());
                assertEquals(5, coins.getChildrenCount());
                for (DataSnapshot child : coins.getChildren()) {
                    assertEquals(linked.getKey(), child.getValue(Item.class).getCollectionUid());
                }
            }
        }
    }

    @Test
    public void testerDeletesOwnCollectionsWithAllTheirTrees() throws Exception {
        String uid = TestSupport.signIn("lab@example.com", "Nuage Laboratoire");
        String cuid = TestSupport.importFreezerDemo();
        // A link whose collection record is gone.
        CollectionManager.getDatabaseReference().child("user-collections/" + uid + "/gone").setValue(true);
        // The user's links now include the dangling "gone" link, yet the checks below expect the
        // freezer collection to be gone from every tree.
        CollectionManager.deleteOrLeaveCollections();
        TestSupport.idle();
        // Each of these trees is keyed by collection uid at its top level, so a null value means
        // the whole subtree was removed.
        for (String tree : new String[] {"collections", "items", "items-list", "items-search"}) {
            assertNull(tree, TestSupport.read(tree + "/" + cuid).getValue());
        }
    }

    /** Stores an item in items-list the way saving an item does. */
    private static void list(String uid, long expires, int quantity, boolean container, boolean hasQuantity) {
        Item item = new Item(uid, "fridge", "owner", "fridge", "owner", uid, expires, "", quantity, 1L, container, hasQuantity);
        SearchIndexer.indexItem(item, SearchIndexer.emptySet);
        // Waits so that the item is stored before the next list call or lookup.
        TestSupport.idle();
    }

    private static String expiringUid() {
        // Single-element arrays let the lambda write results, because it can only capture
        // effectively final locals; called tells a callback that gave null apart from one that
        // never ran.
        Item[] answer = new Item[1];
        boolean[] called = new boolean[1];
        ExpiryUtils.getExpiringItem("fridge", item -> {
            answer[0] = item;
            called[0] = true;
        });
        TestSupport.idle();
        // Without this check, a lookup that never answered would pass as "no expiring item".
        assertTrue(called[0]);
        return answer[0] == null ? null : answer[0].getUid();
    }

    /**
     * Midnight at the start of today in the default time zone; the tests use it as the inclusive
     * lower bound of the window.
     */
    private static long todayStart() {
        GregorianCalendar day = new GregorianCalendar();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * Four days after today's midnight. Adding to DAY_OF_MONTH keeps the time at midnight even
     * across a daylight-saving change, where adding 4 × 24 hours would not.
     */
    private static long windowEnd() {
        GregorianCalendar day = new GregorianCalendar();
        day.setTimeInMillis(todayStart());
        day.add(Calendar.DAY_OF_MONTH, 4);
        return day.getTimeInMillis();
    }

    @Test
    public void expiringItemLeavesOutContainersEmptyStockAndDatesOutsideTheWindow() {
        assertNull(expiringUid());
        long start = todayStart();
        // Each item below misses exactly one condition: a container, tracked stock of 0, one
        // millisecond before today, exactly windowEnd (so the end is exclusive), or no expiry (0).
        list("container", start, 1, true, true);
        list("used-up", start, 0, true, true);
        list("yesterday", start - 1, 1, false, true);
        list("day-five", windowEnd(), 1, false, true);
        list("no-expiry", 0, 1, false, true);
        assertNull(expiringUid());

        // An item without a tracked quantity counts even at quantity 0.
        list("untracked", windowEnd() - 1, 0, false, false);
        assertEquals("untracked", expiringUid());
    }

    @Test
    public void expiringItemIsTheEarliestFromTodayMidnight() {
        long start = todayStart();
        // Neither insertion order nor name order gives c-midnight first; only the earliest time
        // does, and today's midnight itself counts.
        list("a-tomorrow", start + 24 * HOUR, 1, false, true);
        list("b-later-today", start + 2 * HOUR, 1, false, true);
        list("c-midnight", start, 1, false, true);
        assertEquals("c-midnight", expiringUid());
    }

    @Test
    public void syncWritesANewUserAndRenewsLastUsedOfAnExistingOne() {
        String uid = TestSupport.signIn("ann@example.com", "Ann Example");
        UserUtils.removeUserListener();
        UserUtils.syncCurrentUser();
        TestSupport.idle();
        User created = TestSupport.read("users/" + uid).getValue(User.class);
        assertEquals("Ann Example", created.getUsername());
        assertEquals("ann@example.com", created.getEmail());
        assertEquals(User.encoded("ann@example.com"), created.getEncodedEmail());
        assertNotNull(created.getCreated());
        // A freshly created record has equal created and lastUsed values.
        assertEquals(created.getCreated(), created.getLastUsed());

        // Builds an earlier record with a different username and a fixed past timestamp, and with
        // no encodedEmail key.
        Map<String, Object> stored = new HashMap<>();
        stored.put("username", "Ann");
        stored.put("email", "ann@example.com");
        stored.put("created", "Thu, 01 Jan 2015 00:00:00 GMT");
        stored.put("lastUsed", "Thu, 01 Jan 2015 00:00:00 GMT");
        CollectionManager.getDatabaseReference().child("users/" + uid).setValue(stored);
        TestSupport.idle();
        // A new session: MainActivity.onDestroy removed the listener of the last one.
        UserUtils.removeUserListener();
        UserUtils.syncCurrentUser();
        TestSupport.idle();
        User renewed = TestSupport.read("users/" + uid).getValue(User.class);
        // The stored username is kept rather than replaced by the name on the signed-in account,
        // and created stays as it was; only lastUsed changes.
        assertEquals("Ann", renewed.getUsername());
        assertEquals("Thu, 01 Jan 2015 00:00:00 GMT", renewed.getCreated());
        assertNotEquals("Thu, 01 Jan 2015 00:00:00 GMT", renewed.getLastUsed());
    }
}
