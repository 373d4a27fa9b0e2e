/*
 * Three orderings for lists of items: latest, by expiry, or none.
 */
package com.alvevik.collections.core.model;

public enum SortOrder {
    LATEST,
    EXPIRY,
    NONE
}
