/*
 * Imports a bundled sample collection, coins or freezer, into the current user's account from four
 * raw JSON resources. The first three resources have their UID_OWNER and UID_COLLECTION tokens
 * replaced by the current user's uid and a newly generated collection key. All four are parsed
 * with Gson into maps. The collection node is written first; once that write succeeds, the user
 * link and the items, items-list and items-search trees follow in one update.
 */
package com.alvevik.collections.core.utils;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvevik.collections.core.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DefaultDataLoader {

  /**
   * Order matters: importCollection reads index 0 as the collection, then items, items-list and
   * items-search.
   */
  private static int[] freezerRawIds = new int[]{
      R.raw.json_freezer_collection,
      R.raw.json_freezer_items,
      R.raw.json_freezer_items_list,
      R.raw.json_freezer_items_search
  };

  private static int[] coinRawIds = new int[]{
      R.raw.json_coin_collection,
      R.raw.json_coin_items,
      R.raw.json_coin_items_list,
      R.raw.json_coin_items_search
  };

  public static void importCoinCollection(Context context) throws IOException {
    importCollection(context, coinRawIds);
  }

  private static void importCollection(Context context, int[] rawIds) throws IOException {
    DatabaseReference databaseRef = CollectionManager.getFirebase().getReference();

    final String currentUserUid = UserUtils.getCurrentUid();
    // push().getKey() makes a unique key on the client without writing anything.
    final String newCollectionUid = databaseRef.child("collections").push().getKey();

    // replaceAll reads its first argument as a regular expression; these tokens contain no special
    // characters, so they match literally.
    String collectionJson = readRawResource(context, rawIds[0]).replaceAll("UID_OWNER", currentUserUid).replaceAll("UID_COLLECTION", newCollectionUid);
    String itemsJson = readRawResource(context, rawIds[1]).replaceAll("UID_OWNER", currentUserUid).replaceAll("UID_COLLECTION", newCollectionUid);
    String itemsListJson = readRawResource(context, rawIds[2]).replaceAll("UID_OWNER", currentUserUid).replaceAll("UID_COLLECTION", newCollectionUid);
    // Not substituted; its new collection key comes only from the /items-search path it is stored
    // under.
    String itemsSearchJson = readRawResource(context, rawIds[3]);

    Gson g = new Gson();
    Map<String, Object> collectionMap = g.fromJson(collectionJson, new TypeToken<HashMap<String, Object>>() {}.getType());
    Map<String, Object> itemsMap = g.fromJson(itemsJson, new TypeToken<HashMap<String, Object>>() {}.getType());
    Map<String, Object> itemsListMap = g.fromJson(itemsListJson, new TypeToken<HashMap<String, Object>>() {}.getType());
    // Gson parses untyped JSON numbers into Double, so whole numbers arrive as values such as 3.0.
    Map<String, Object> itemsSearchMap = g.fromJson(itemsSearchJson, new TypeToken<HashMap<String, Object>>() {}.getType());
    // The collection node goes first. The user link and the three item trees follow together in
    // one updateChildren call from the success listener.
    databaseRef.child("collections/" + newCollectionUid).setValue(collectionMap).addOnSuccessListener(unused -> {
      // Runs only if the collection write succeeds; if it fails, the other trees are never
      // written.
      Map<String, Object> childUpdates = new HashMap<>();
      childUpdates.put("/user-collections/" + currentUserUid + "/" + newCollectionUid, true);
      childUpdates.put("/items/" + newCollectionUid, itemsMap);
      childUpdates.put("/items-list/" + newCollectionUid, itemsListMap);
      childUpdates.put("/items-search/" + newCollectionUid, itemsSearchMap);
      databaseRef.updateChildren(childUpdates);
    });
  }

  public static void importFreezerCollection(Context context) throws IOException {
    importCollection(context, freezerRawIds);
  }

  /**
   * Reads line by line with the default charset and adds a newline after each line, so the result
   * ends with one even if the file does not. try-with-resources closes the stream even when
   * reading fails.
   */
  private static String readRawResource(Context context, int id) throws IOException {
    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id)))) {
      String line = br.readLine();
      while (line != null) {
        sb.append(line).append("\n");
        line = br.readLine();
      }
    }
    return sb.toString();
  }
}
