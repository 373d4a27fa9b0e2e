/*
 * Common contract for stored entries, implemented here by Collection: identity and owner ids, name
 * and notes, image and thumbnail URLs, kind checks through isCollection() and isContainer(), and a
 * toMap() snapshot for writing.
 */
package com.alvevik.collections.core.model;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface Node extends Serializable {

    String getCollectionOwnerUid();

    String getCollectionUid();

    String getImageUrl();

    List<String> getImages();

    @Exclude
    String getIndexableWords();

    String getName();

    String getNotes();

    String getOwner();

    String getParentUid();

    String getThumbImageUrl();

    long getTimestamp();

    String getUid();

    boolean hasImageUrl();

    boolean hasThumbImageUrl();

    boolean isCollection();

    boolean isContainer();

    void setImageUrl(String imageUrl);

    void setThumbImageUrl(String thumbImageUrl);

    Map<String, Object> toMap();

    void addImageTimestamp(String timestamp);
}
