/*
 * Caches collection totals by collection uid in one live map, so that views can observe totals as
 * they change.
 */
package com.alvevik.collections.core.viewholders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.alvevik.collections.core.model.Totals;

import java.util.HashMap;
import java.util.Map;

/**
 * View model to store collection totals
 */

public class TotalsViewModel extends ViewModel {

	static String LOOKING_UP = "...";

	private androidx.lifecycle.MutableLiveData<Map<String, Totals>> totals;

	public TotalsViewModel() {
		super();
	}

	/**
	 * Created lazily with an empty map, so getValue on the result is never null.
	 */
	public LiveData<Map<String, Totals>> getTotals() {
		if (totals == null) {
			totals = new androidx.lifecycle.MutableLiveData<>();
			totals.setValue(new HashMap<>());
		}
		return totals;
	}

	public void setTotals(String collectionUid, Totals totals) {
		Map<String, Totals> map = getTotals().getValue();
		map.put(collectionUid, totals);
		this.totals.setValue(map);
	}

	/**
	 * Never returns null: a missing entry becomes an empty Totals that is stored and posted, so
	 * later calls return that same object.
	 */
	public Totals getTotals(String collectionUid) {
		Totals result = null;

		// Called only to ensure the live data exists before the field is read below.
		getTotals();
		result = totals.getValue().get(collectionUid);
		if (result == null) {
			result = new Totals();
			Map<String, Totals> map = totals.getValue();
			map.put(collectionUid, result);
			totals.setValue(map);
		}

		return result;
	}
}
