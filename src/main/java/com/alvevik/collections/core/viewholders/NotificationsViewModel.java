/*
 * Holds a live map from collection uid to notification count that the main activity and its
 * fragments share; writers change the single map in place and re-post it so that observers update.
 */
package com.alvevik.collections.core.viewholders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.Map;

/**
 * View model shared with the main activity to store collection notification counts
 */

public class NotificationsViewModel extends ViewModel {

	private androidx.lifecycle.MutableLiveData<Map<String, Long>> notificationCounts;

	public NotificationsViewModel() {
		super();
	}

	/**
	 * Returns null for a collection with no stored count.
	 */
	public Long getNotificationCount(String collectionUid) {
		return getNotificationCounts().getValue().get(collectionUid);
	}

	public LiveData<Map<String, Long>> getNotificationCounts() {
		if (notificationCounts == null) {
			notificationCounts = new androidx.lifecycle.MutableLiveData<>();
			notificationCounts.setValue(new HashMap<>());
		}
		return notificationCounts;
	}

	public void setNotificationCount(String collectionUid, Long counts) {
		Map<String, Long> map = getNotificationCounts().getValue();
		map.put(collectionUid, counts);
		// The field is non-null here because getNotificationCounts above creates it on first use.
		notificationCounts.setValue(map);
	}
}
