/*
 * Models one item in a collection for storage in the Firebase Realtime Database: annotated fields
 * and getters carry its data, and properties the class does not know are ignored when it is read
 * back. Getters for lists and maps create empty containers on first use, so callers can add to
 * them without null checks. toMap builds the field map written to the database, and
 * getIndexableWords flattens tags, custom values, dates, notes, name and quantity into one search
 * string. It uses the collection's cached custom field definitions for that. The copy constructor
 * gives the copy its own lists and map.
 */
package com.alvevik.collections.core.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@com.google.firebase.database.IgnoreExtraProperties
public class Item implements Node {
    /**
     * One day in milliseconds (86,400,000), used by getLatest to move a future timestamp back
     * before now.
     */
    private static final long ONE_DAY = 1000L * 60 * 60 * 24;

    private String uid;
    private String collectionUid;
    private String collectionOwnerUid;
    private String imageUrl;
    private String thumbImageUrl;
    private String parentUid;
    /**
     * Name and notes start empty, so a newly built item adds no literal "null" text to
     * getIndexableWords. The setters and the field constructor can still store null.
     */
    private String name = "";
    private String owner;
    private String notes = "";
    /**
     * Defaults to true, but getHasQuantity reports false for containers whatever is stored here.
     */
    private boolean hasQuantity = true;
    private int quantity;
    private int pieces;
    /**
     * Milliseconds since the epoch, passed to new Date. 0 means no expiry, and getIndexableWords
     * then skips it.
     */
    private long expires;
    private long timestamp;
    /**
     * 0 means unset; getPosition then falls back to timestamp.
     */
    private long position;
    private int displayStyle;
    /**
     * Fixes the stored key as isContainer, the same key toMap writes.
     */
    @PropertyName("isContainer")
    private boolean isContainer;
    /**
     * Custom field key to value as text. For fields of type DATE the value is expected to be epoch
     * milliseconds in decimal, which getIndexableWords parses with Long.valueOf.
     */
    private Map<String, String> customValues;
    private List<String> tags;
    private List<String> images;
    private List<String> imageTimestamps;
    private String units;

    public Item() {}

    @Override
    public void addImageTimestamp(String timestamp) { getImageTimestamps().add(timestamp); }

    /**
     * Removes the item's identity. Both equals and hashCode then treat the uid as null.
     */
    public void clearUid() {
        uid = null;
    }

    /**
     * Compares raw fields, every one except imageTimestamps. A null list or map differs from an
     * empty one, so calling a lazy getter such as getTags on only one of two items can make them
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so an instance of a subclass never equals an Item.
        if (o == null || Item.class != o.getClass()) return false;

        Item item = (Item) o;

        if (expires != item.expires) return false;
        if (hasQuantity != item.hasQuantity) return false;
        if (quantity != item.quantity) return false;
        if (isContainer != item.isContainer) return false;
        if (timestamp != item.timestamp) return false;
        if (position != item.position) return false;
        if (uid != null ? !uid.equals(item.uid) : item.uid != null) return false;
        if (collectionUid != null ? !collectionUid.equals(item.collectionUid) : item.collectionUid != null)
            return false;
        if (collectionOwnerUid != null ? !collectionOwnerUid.equals(item.collectionOwnerUid) : item.collectionOwnerUid != null)
            return false;
        if (imageUrl != null ? !imageUrl.equals(item.imageUrl) : item.imageUrl != null)
            return false;
        if (thumbImageUrl != null ?
            !thumbImageUrl.equals(item.thumbImageUrl) :
                item.thumbImageUrl != null) return false;
        if (parentUid != null ? !parentUid.equals(item.parentUid) : item.parentUid != null)
            return false;
        if (name != null ? !name.equals(item.name) : item.name != null) return false;
        if (owner != null ? !owner.equals(item.owner) : item.owner != null) return false;
        if (notes != null ? !notes.equals(item.notes) : item.notes != null) return false;
        if (units != null ? !units.equals(item.units) : item.units != null) return false;
        if (pieces != item.pieces) return false;
        if (displayStyle != item.displayStyle) return false;
        if (tags != null ? !tags.equals(item.tags) : item.tags != null) return false;
        if (images != null ? !images.equals(item.images) : item.images != null) return false;
        return customValues != null ?
                   customValues.equals(item.customValues) :
                       item.customValues == null;
    }

    @Override
    public String getCollectionOwnerUid() { return collectionOwnerUid; }

    @Override
    public String getCollectionUid() {
        return collectionUid;
    }

    public String getCustomValue(String key) {
        // Returns null for a missing key; it also creates the map if it was null.
        return getCustomValues().get(key);
    }

    public Map<String, String> getCustomValues() {
        if (customValues == null) customValues = new HashMap<>();
        return customValues;
    }

    public int getDisplayStyle() { return displayStyle; }

    public long getExpires() {
        return expires;
    }

    /**
     * Example: with isContainer true and hasQuantity true, this returns false. isCollection is
     * always false for an Item, so only the container flag gates it here.
     */
    public boolean getHasQuantity() { return ! isCollection() && ! isContainer() && hasQuantity; }

    public List<String> getImageTimestamps() {
        if (imageTimestamps == null) imageTimestamps = new ArrayList<>();
        return imageTimestamps;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override public List<String> getImages() {
        // On the first call with no list, the list is seeded with imageUrl when present, so an
        // item that has only imageUrl reports a one-element list.
        if (images == null) {
            images = new ArrayList<>();
            if (imageUrl != null) images.add(imageUrl);
        }
        return images;
    }

    /**
     * Kept out of database serialization. Example: tags [red], custom value "5" for a field named
     * Size, no expiry, empty notes, name Cup, quantity 2 with hasQuantity gives "red 5 Size  Cup
     * 2".
     */
    @Exclude
    @Override
    public String getIndexableWords() {
        DateFormat df = DateUtils.createTimestampFormat();
        StringBuilder sb = new StringBuilder();
        for (String tag : getTags()) {
            sb.append(tag).append(" ");
        }
        // If the collection is not cached, the empty map means no custom value is indexed.
        Collection collection = CollectionManager.getCachedCollection(collectionUid);
        Map<String , CustomField> customFields = (collection == null) ?
                new HashMap<String, CustomField>() :
                collection.getCustomFields();

        for (String key : getCustomValues().keySet()) {
            CustomField field = customFields.get(key);
            // Values whose key has no field definition are skipped entirely, name included.
            if (field != null) {
                if (field.getType() == FieldType.DATE) {
                    try {
                        // A null or non-numeric value throws, which leaves out the date text only.
                        // The field name is still appended below.
                        sb.append(df.format(new Date(Long.valueOf(customValues.get(key)))));
                    } catch (Exception e) {
                        // Unparseable date values are skipped
                    }
                } else {
                    sb.append(customValues.get(key));
                }
                sb.append(" ").append(field.getName()).append(" ");
            }
        }
        if (expires != 0) sb.append(df.format(new Date(expires))).append(" ");
        sb.append(notes).append(" ").append(name);
        // Reads the raw flag, not getHasQuantity, so a container's quantity is appended whenever
        // its stored flag is true.
        if (hasQuantity) {
            sb.append(" ").append(quantity);
        }
        return sb.toString();
    }

    public boolean getIsContainer() { return isContainer; }

    /**
     * The timestamp may be in the future; ensure that latest is in the past
     * @return Adjusted latest timestamp
     */
    @Exclude
    public long getLatest() {
        // A future timestamp yields exactly one day before the moment of the call, not the stored
        // value. A past or present one is returned unchanged.
        long now = System.currentTimeMillis();
        return timestamp > now ? now - ONE_DAY : timestamp;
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
    public String getOwner() { return owner; }

    @Override
    public String getParentUid() {
        return parentUid;
    }

    public int getPieces() { return pieces; }

    /**
     * @return position, or timestamp if position is unset
     */
    public long getPosition() { return position == 0 ? timestamp : position; }

    public int getQuantity() { return quantity; }

    public List<String> getTags() {
        if (tags == null) tags = new ArrayList<>();
        return tags;
    }

    @Override
    public String getThumbImageUrl() { return thumbImageUrl; }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getUid() {
        return uid;
    }

    public String getUnits() { return units; }

    @Override
    public boolean hasImageUrl() { return imageUrl != null; }

    @Override
    public boolean hasThumbImageUrl() { return thumbImageUrl != null; }

    @Override
    public int hashCode() {
        int result = uid != null ? uid.hashCode() : 0;
        result = 31 * result + (collectionUid != null ? collectionUid.hashCode() : 0);
        result = 31 * result + (collectionOwnerUid != null ? collectionOwnerUid.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (thumbImageUrl != null ? thumbImageUrl.hashCode() : 0);
        result = 31 * result + (parentUid != null ? parentUid.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + (int) (expires ^ (expires >>> 32));
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + (hasQuantity ? 1 : 0);
        result = 31 * result + quantity;
        result = 31 * result + (isContainer ? 1 : 0);
        result = 31 * result + (units != null ? units.hashCode() : 0);
        result = 31 * result + pieces;
        result = 31 * result + displayStyle;
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (position ^ (position >>> 32));
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        result = 31 * result + (customValues != null ? customValues.hashCode() : 0);
        return result;
    }

    /**
     * Excluded from serialization, because the value is fixed for this type.
     */
    @Exclude
    @Override
    public boolean isCollection() {
        return false;
    }

    @Override
    public boolean isContainer() { return isContainer; }

    public void setCollectionOwnerUid(String ownerUid) { this.collectionOwnerUid = ownerUid; }

    public void setCustomValues(Map<String, String> customValues) {
        this.customValues = customValues;
    }

    public void setDisplayStyle(int displayStyle) { this.displayStyle = displayStyle; }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setHasQuantity(boolean hasQuantity) { this.hasQuantity = hasQuantity; }

    @Override
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public void setIsContainer(boolean isContainer) { this.isContainer = isContainer; }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setParentUid(String parentUid) {
        this.parentUid = parentUid;
    }

    public void setPieces(int pieces) { this.pieces = pieces; }

    public void setPosition(long position) { this.position = position; }

    /**
     * N.B. Needs to be Integer!!!
     */
    public void setQuantity(Integer quantity) { this.quantity = quantity; }

    @Override
    public void setThumbImageUrl(String thumbImageUrl) { this.thumbImageUrl = thumbImageUrl; }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUnits(String units) { this.units = units; }

    /**
     * Excluded from serialization; it writes raw fields. Lists and the map may be null, unset
     * references are stored as null values, and position is written as stored rather than through
     * getPosition.
     */
    @Exclude
    @Override
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("collectionUid", collectionUid);
        result.put("collectionOwnerUid", collectionOwnerUid);
        result.put("imageUrl", imageUrl);
        result.put("thumbImageUrl", thumbImageUrl);
        result.put("images", images);
        result.put("imageTimestamps", imageTimestamps);
        result.put("parentUid", parentUid);
        result.put("owner", owner);
        result.put("name", name);
        result.put("notes", notes);
        result.put("hasQuantity", hasQuantity);
        result.put("expires", expires);
        result.put("quantity", quantity);
        result.put("units", units);
        // The pieces key is left out when the value is zero, so a zero count never appears in the
        // written map.
        if (pieces != 0) result.put("pieces", pieces);
        result.put("displayStyle", displayStyle);
        result.put("tags", tags);
        result.put("isContainer", isContainer);
        result.put("timestamp", timestamp);
        result.put("position", position);
        result.put("customValues", customValues);
        return result;
    }

    /**
     * Clone an Item - Lists are copied.
     */
    public Item(Item item) {
        uid = item.uid;
        collectionUid = item.collectionUid;
        collectionOwnerUid = item.collectionOwnerUid;
        imageUrl = item.imageUrl;
        thumbImageUrl = item.thumbImageUrl;
        parentUid = item.parentUid;
        name = item.name;
        owner = item.owner;
        expires = item.expires;
        notes = item.notes;
        hasQuantity = item.hasQuantity;
        quantity = item.quantity;
        pieces = item.pieces;
        units = item.units;
        displayStyle = item.displayStyle;
        isContainer = item.isContainer;
        timestamp = item.timestamp;
        position = item.position;
        if (item.customValues != null) this.customValues = new HashMap<>(item.customValues);
        if (item.tags != null) this.tags = new ArrayList<>(item.tags);
        if (item.images != null) this.images = new ArrayList<>(item.images);
        imageTimestamps = new ArrayList<>(item.getImageTimestamps());
    }

    /**
     * Leaves images, tags, customValues, image URLs and pieces unset; the lazy getters create the
     * containers later.
     */
    public Item(String uid,
                String collectionUid,
                String collectionOwnerUid,
                String parentUid,
                String owner,
                String name,
                long expires,
                String notes,
                int quantity,
                long timestamp,
                boolean isContainer,
                boolean hasQuantity) {
        this.uid = uid;
        this.collectionUid = collectionUid;
        this.collectionOwnerUid = collectionOwnerUid;
        this.parentUid = parentUid;
        this.owner = owner;
        this.name = name;
        this.expires = expires;
        this.notes = notes;
        this.hasQuantity = hasQuantity;
        this.quantity = quantity;
        this.isContainer = isContainer;
        this.timestamp = timestamp;
        // Position starts equal to the timestamp, so new items sort by creation time until moved.
        this.position = timestamp;
        this.units = null;
        this.displayStyle = 0;
    }
}
