/*
 * Holds tag labels for each collection uid in a single LiveData. getTags creates it lazily with an
 * empty map, so later callers get a map rather than null. setTagsForCollection writes into that
 * same map and sets it again, which notifies every observer, including each item row.
 */
package com.alvevik.collections.core.viewholders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.alvevik.collections.core.model.Label;

import java.util.HashMap;
import java.util.Map;

public class CollectionTagsViewModel extends ViewModel {
	private MutableLiveData<Map<String, Map<String, Label>>> collectionTagNames;

	public LiveData<Map<String, Map<String, Label>>> getTags() {
		if (collectionTagNames == null) {
			collectionTagNames = new MutableLiveData<>();
			collectionTagNames.setValue(new HashMap<>());
		}
		return collectionTagNames;
	}

	/**
	 * Returns null for a collection whose tags were never set.
	 */
	public Map<String, Label> getTagsForCollection(String collection) {
		return getTags().getValue().get(collection);
	}

	public void setTagsForCollection(String collection, Map<String, Label> tags) {
		Map<String, Map<String, Label>> map = getTags().getValue();
		map.put(collection, tags);
		collectionTagNames.setValue(map);
	}
}
