/*
 * Holds one collection's data as a Node and exposes it through bean-style getters and setters plus
 * a toMap() snapshot keyed by field name. Several getters fill in missing state and store it:
 * tags, customFields and userRoles get maps on first read, images falls back to imageUrl, and
 * userRoles is rebuilt from shared. Because those getters write fields, calling them before
 * toMap(), equals() or hashCode() changes what those methods see. The timestamp field doubles as
 * the sort position.
 */
package com.alvevik.collections.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Collection implements Node {

    private String uid;
    private String owner;
    private String name = "";
    private String notes = "";
    private long timestamp;
    private Map<String, Boolean> shared;
    private Map<String, Role> userRoles;
    private Map<String, Label> tags;
    private List<String> images;
    private String imageUrl;
    private String thumbImageUrl;
    private Map<String, CustomField> customFields;
    private boolean showQuantity = true;
    private boolean showExpiry = true;

    /**
     * Leaves uid and all maps and the image list null; the lazy getters create the maps and list
     * when first read.
     */
    public Collection() {}

    /**
     * Trims the name (null becomes empty) but keeps notes as given, and seeds userRoles with the
     * owner as ADMIN so getUserRoles() has stored roles and does not rebuild from shared; e.g.
     * name " Coins " is stored as "Coins".
     */
    public Collection(String uid, String name, String notes, String owner, boolean showQuantity, boolean showExpiry, long timestamp) {
        this.uid = uid;
        this.owner = owner;
        this.name = (name != null) ? name.trim() : "";
        this.notes = notes;
        this.timestamp = timestamp;
        userRoles = new HashMap<>();
        userRoles.put(owner, Role.ADMIN);
        tags = new HashMap<>();
        this.showQuantity = showQuantity;
        this.showExpiry = showExpiry;
        customFields = new HashMap<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Collection that = (Collection) o;

        // Compares the persisted fields except shared and images; uid is dereferenced directly, so
        // it must be non-null on this object.
        if (timestamp != that.timestamp) return false;
        if (!uid.equals(that.uid)) return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        if (notes != null ? !notes.equals(that.notes) : that.notes != null)
            return false;
        if (owner != null ? !owner.equals(that.owner) : that.owner != null)
            return false;
        if (showQuantity != that.showQuantity) return false;
        if (showExpiry != that.showExpiry) return false;
        if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null)
            return false;
        if (thumbImageUrl != null ? !thumbImageUrl.equals(that.thumbImageUrl) : that.thumbImageUrl != null)
            return false;
        // Fields are read directly rather than through the lazy getters, so a null map and an
        // empty map make two collections unequal.
        if (userRoles != null ? !userRoles.equals(that.userRoles) : that.userRoles != null)
            return false;
        if (tags != null ? !tags.equals(that.tags) : that.tags != null)
            return false;
        return customFields != null ? customFields.equals(that.customFields) : that.customFields == null;
    }

    @Override
    public String getCollectionOwnerUid() {
        return getOwner();
    }

    @Override
    public String getCollectionUid() {
        return getUid();
    }

    /**
     * Creates and stores an empty map on first read, so edits made through the returned map stay
     * in this object.
     */
    public Map<String, CustomField> getCustomFields() {
        if (customFields == null) customFields = new HashMap<>();
        return customFields;
    }

    public List<String> getImageTimestamps() { return Collections.emptyList(); }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public List<String> getImages() {
        // Builds the list once from imageUrl alone, giving one entry or none; after that, changes
        // to imageUrl do not reach this list.
        if (images == null) {
            images = new ArrayList<>();
            if (imageUrl != null) images.add(imageUrl);
        }
        return images;
    }

    @Override
    public String getIndexableWords() {
        // String concatenation turns a null notes into the text "null" in the result.
        return name + " " + notes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public String getParentUid() {
        return getUid();
    }

    /**
     * Position and timestamp share one field, so setPosition also changes getTimestamp(), equals()
     * and hashCode().
     */
    public long getPosition() {
        return timestamp;
    }

    public Map<String, Boolean> getShared() {
        // The empty map returned for a null shared is not stored, so entries put into it do not
        // reach this object.
        return (shared != null) ? shared : new HashMap<>();
    }

    public boolean getShowExpiry() {
        return showExpiry;
    }

    public boolean getShowQuantity() {
        return showQuantity;
    }

    public Map<String, Label> getTags() {
        if (tags == null) tags = new HashMap<>();
        return tags;
    }

    @Override
    public String getThumbImageUrl() {
        return thumbImageUrl;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getUid() {
        return uid;
    }

    /**
     * Goes through getUserRoles(), so counting may first rebuild and store the role map.
     */
    public int getUserCount() {
        return getUserRoles().size();
    }

    public Map<String, Role> getUserRoles() {
        // Builds the roles from the shared users when none are stored
        if (userRoles == null || userRoles.size() == 0) {
            userRoles = new HashMap<>();
            for (String uid : getShared().keySet()) {
                // E.g. shared {a, b} with owner a gives {a: ADMIN, b: WRITE}; an empty shared
                // leaves an empty map, which is rebuilt again on the next call.
                userRoles.put(uid, uid.equals(owner) ? Role.ADMIN : Role.WRITE);
            }
        }

        return userRoles;
    }

    @Override
    public boolean hasImageUrl() {
        return imageUrl != null;
    }

    @Override
    public boolean hasThumbImageUrl() {
        return thumbImageUrl != null;
    }

    @Override
    public int hashCode() {
        // Uses the fields of equals() minus the two boolean flags, which keeps equal objects at
        // equal hashes; uid must be non-null here too.
        int result = uid.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (thumbImageUrl != null ? thumbImageUrl.hashCode() : 0);
        // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (userRoles != null ? userRoles.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (customFields != null ? customFields.hashCode() : 0);
        return result;
    }

    public void setCustomFields(Map<String, CustomField> customFields) {
        this.customFields = customFields;
    }

    @Override
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = (name != null) ? name.trim() : "";
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPosition(long position) {
        this.timestamp = position;
    }

    public void setShowExpiry(boolean showExpiry) {
        this.showExpiry = showExpiry;
    }

    public void setShowQuantity(boolean showQuantity) {
        this.showQuantity = showQuantity;
    }

    @Override
    public void setThumbImageUrl(String thumbImageUrl) {
        this.thumbImageUrl = thumbImageUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Map<String, Object> toMap() {
        // Reads fields directly rather than through getters, so anything never lazily built
        // appears as a null entry, e.g. tags for an object made with the no-arg constructor whose
        // tags were never read.
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("owner", owner);
        result.put("name", name);
        result.put("notes", notes);
        result.put("shared", shared);
        result.put("userRoles", userRoles);
        result.put("tags", tags);
        result.put("images", images);
        result.put("imageUrl", imageUrl);
        result.put("thumbImageUrl", thumbImageUrl);
        result.put("timestamp", timestamp);
        result.put("customFields", customFields);
        result.put("showQuantity", showQuantity);
        result.put("showExpiry", showExpiry);

        return result;
    }

    @Override
    public String toString() {
        return "Collection{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public void addImageTimestamp(String extendName) {

    }

    @Override
    public boolean isCollection() {
        return true;
    }

    @Override
    public boolean isContainer() {
        return false;
    }
}
