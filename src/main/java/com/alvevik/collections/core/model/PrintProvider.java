/*
 * Supplies a print title, a message and the printed text of each Item.
 */
package com.alvevik.collections.core.model;

public interface PrintProvider {
    String getPrintItem(Item item);
    String getPrintMessage();
    String getPrintTitle();
}
