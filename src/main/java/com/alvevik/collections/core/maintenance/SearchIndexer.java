/*
 * Maintains a word index for items in the Realtime Database. Each item is mirrored under
 * items-list and listed under items-search/<collection>/<word>/<item uid> for every term of its
 * indexable text. getIndexTerms turns that text into keys, updateIndex writes only the difference
 * from the previously indexed words, and removeItemFromIndex deletes the mirror and every current
 * term.
 */
package com.alvevik.collections.core.maintenance;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.LoggingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchIndexer {

	/**
	 * In tokenize, any run of characters that is not a letter, digit, combining mark or dot
	 * becomes one space; dots survive here and are handled in getIndexTerms.
	 */
	private static Pattern invalidCharsPattern = Pattern.compile("[^\\p{L}\\p{N}\\p{M}\\.]+");
	private static Pattern trailingDotsPattern = Pattern.compile("(\\.+)$");
	private static final List<String> emptyList = Collections.unmodifiableList(new ArrayList<String>());
	public static final Set<String> emptySet = Collections.unmodifiableSet(new HashSet<String>());

	static void removeItemFromIndex(Item item) {
		if (!CollectionManager.isComplete(item))
			return;
		Log.d("SearchTokenizer", "Deleting the item-list and references " + item.getName());

		// Terms are recomputed from the item's current fields, so words indexed from older values
		// are not removed here.
		Set<String> indexWords = new HashSet<>(getIndexTerms(item));
		DatabaseReference dbRef = CollectionManager.getFirebase().getReference();
		dbRef.child("items-list").child(item.getCollectionUid()).child(item.getUid()).setValue(null);
		removeIndexWords(item.getUid(), indexWords, dbRef.child("items-search").child(item.getCollectionUid()));
	}

	private static void removeIndexWords(String uid, Set<String> indexWords, DatabaseReference searchRef) {
		for (String indexWord : indexWords) {
			Log.d("SearchTokenizer", "Deleting index word " + indexWord);
			searchRef.child(indexWord).child(uid).setValue(null);
		}
	}

	public static void indexItem(Node node, Set<String> previousWords) {
		CollectionManager.getDatabaseReference().child("items-list").child(node.getCollectionUid()).child(node.getUid())
				.setValue(node);
		updateIndex(node, previousWords);
	}

	/**
	 * Dots cannot appear in database keys, so trailing dots are dropped and inner dot runs become
	 * one underscore: "v1..2." gives "v1_2", and "..." is removed. The loop runs backwards so that
	 * a removal does not shift tokens still to visit; empty tokens are kept.
	 */
	public static List<String> getIndexTerms(Node item) {
		List<String> tokens = tokenize(item.getIndexableWords());
		for (int i = tokens.size() - 1; i >= 0; i--) {
			String token = tokens.get(i);
			if (token.length() > 0) {
				Matcher matcher = trailingDotsPattern.matcher(token);
				String noTrailing = matcher.replaceAll("");
				String noConsecutive = noTrailing.replaceAll("\\.+", "_");
				if (noConsecutive.length() == 0)
					tokens.remove(i);
				else if (!token.equals(noConsecutive))
					tokens.set(i, noConsecutive);
			}
		}
		return tokens;
	}

	/**
	 * Lowercases and splits on spaces: "Red Car!" becomes "red car " and then [red, car], since
	 * split drops trailing empty strings. A leading invalid character leaves an empty first token.
	 * Null input returns the shared unmodifiable empty list.
	 */
	private static List<String> tokenize(String text) {
		if (text == null)
			return emptyList;
		Matcher matcher = invalidCharsPattern.matcher(text.toLowerCase().trim());
		text = matcher.replaceAll(" ");
		return new ArrayList<>(Arrays.asList(text.split(" ")));
	}

	/**
	 * previousWords is treated as the words already indexed. Terms of the item not in it are
	 * added, and words in it that are no longer terms are removed. For example, {red, car} against
	 * terms {red, bike} adds bike and removes car.
	 */
	public static void updateIndex(Node item, Set<String> previousWords) {
		if (item == null || item.getCollectionUid() == null) {
			LoggingUtils.writeLog(LoggingUtils.defaultCategory,
					"Updating search terms but Item is null or Collection UID is null " + item);
			return;
		}
		DatabaseReference dbRef = CollectionManager.getFirebase().getReference();
		Set<String> indexWords = new HashSet<>(getIndexTerms(item));
		// Working on copies leaves the caller's set unchanged; previousWords must not be null.
		Set<String> oldWords = new HashSet<>(previousWords);
		oldWords.removeAll(indexWords);
		indexWords.removeAll(previousWords);
		// An empty token cannot serve as a key, so it is never added.
		indexWords.remove("");
		DatabaseReference searchRef = dbRef.child("items-search").child(item.getCollectionUid());
		for (String indexWord : indexWords) {
			searchRef.child(indexWord).child(item.getUid()).setValue(true);
		}
		removeIndexWords(item.getUid(), oldWords, searchRef);
	}
}
