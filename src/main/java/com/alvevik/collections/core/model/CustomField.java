/*
 * Describes one user-defined field of a collection: its type, display and validation flags, bounds
 * and ordering. Firebase maps it through the bean accessors, and the type is stored twice, under
 * "type" and "type2". setType keeps both in step, and getType falls back to the "type" value when
 * "type2" is absent. Min, max and selections are kept as strings.
 */
package com.alvevik.collections.core.model;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class CustomField implements Serializable {

    /**
     * Value of the "type" property, reached only through getTypeUnused() and setTypeUnused().
     */
    private FieldType type;
    /**
     * Null until setType() runs or getType() copies type into it.
     */
    private FieldType type2;
    /**
     * Defaults to true for an object whose printable flag is never set.
     */
    private boolean isPrintable = true;
    private String id;
    private String name;
    private String min;
    private String max;
    private int order;
    private boolean mandatory;
    private boolean restock;
    private boolean barcode;
    private boolean showInList;
    private boolean updateOnQuantityChange;
    private boolean updateWhenSaved;
    private boolean showTime;
    private boolean showTotal;
    private String format;

    public String getFormat() {
        return format;
    }

    public String getId() {
        return id;
    }

    public String getMax() {
        return max;
    }

    public String getMin() {
        return min;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Selection choices held as one string; nothing in this class splits or checks it.
     */
    private String selections;

    public String getSelections() {
        return selections;
    }

    @PropertyName("type")
    public FieldType getTypeUnused() {
        return type;
    }

    @PropertyName("type2")
    public FieldType getType() {
        // A record with only type DATE returns DATE here and stores it in type2, so later reads
        // skip the fallback.
        if (type2 == null) type2 = type;
        return type2;
    }

    public boolean isBarcode() {
        return barcode;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isPrintable() {
        return isPrintable;
    }

    public boolean isRestock() {
        return restock;
    }

    public boolean isShowInList() {
        return showInList;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public boolean isShowTotal() {
        return showTotal;
    }

    public boolean isUpdateOnQuantityChange() {
        return updateOnQuantityChange;
    }

    public boolean isUpdateWhenSaved() {
        return updateWhenSaved;
    }

    public void setBarcode(boolean barcode) {
        this.barcode = barcode;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setId(String id) {
        this.id = id;
    }

    // Read back under the name that isPrintable() writes.
    @PropertyName("printable")
    public void setIsPrintable(boolean printable) {
        this.isPrintable = printable;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRestock(boolean restock) {
        this.restock = restock;
    }

    public void setSelections(String selections) {
        this.selections = selections;
    }

    public void setShowInList(boolean showInList) {
        this.showInList = showInList;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    @PropertyName("type")
    public void setTypeUnused(FieldType type) {
        this.type = type;
    }

    public void setUpdateOnQuantityChange(boolean updateOnQuantityChange) {
        this.updateOnQuantityChange = updateOnQuantityChange;
    }

    public void setUpdateWhenSaved(boolean updateWhenSaved) {
        this.updateWhenSaved = updateWhenSaved;
    }

    @PropertyName("type2")
    public void setType(FieldType type2) {
        // E.g. setting DECIMAL stores DECIMAL in both fields, and setting null clears both.
        this.type2 = type2;
        // The legacy "type" property stores selections as plain text
        this.type = type2 == FieldType.SELECTION ? FieldType.STRING : type2;
    }
}
