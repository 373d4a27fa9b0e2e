/*
 * Accumulates named running totals as doubles; the constants name the keys for containers, items
 * and quantity.
 */
package com.alvevik.collections.core.model;

import java.util.HashMap;
import java.util.Map;

public class Totals {
    public static final String CONTAINERS = "Containers";
    public static final String ITEMS = "Items";
    public static final String QUANTITY = "Quantity";

    // Totals by key
    private Map<String, Double> totals = new HashMap<>();

    /**
     * Reading a missing key stores 0.0 under it, so isEmpty becomes false after any get, even one
     * that only reads.
     */
    public Double get(String key) {
        Double total = totals.get(key);
        if (total == null) {
            total = 0.0d;
            totals.put(key, total);
        }
        return total;
    }

    public Double getContainers() { return get(CONTAINERS); }
    public Double getItems() { return get(ITEMS); }

    /**
     * Example: on a fresh instance, increment(ITEMS, 1.0) reads 0.0 and stores 1.0.
     */
    public void increment(String key, Double amount) { set(key, get(key) + amount); }

    public boolean isEmpty() { return totals.size() == 0; }

    public void set(String key, Double value) { totals.put(key, value); }

    public void setContainers(Double containers) { totals.put(CONTAINERS, containers); }

    public void setItems(Double items) { totals.put(ITEMS, items); }
}
