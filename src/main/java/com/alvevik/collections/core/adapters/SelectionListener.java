package com.alvevik.collections.core.adapters;

import com.alvevik.collections.core.model.Item;

public interface SelectionListener {

    /**
     * isSelected is false when the item is being deselected.
     */
    public void onSelectionChanged(Item item, boolean isSelected);
}
