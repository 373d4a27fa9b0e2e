/*
 * Two states, hide and show.
 */
package com.alvevik.collections.core.model;

public enum Visibility {
    HIDE, SHOW
}
