/*
 * Lists the value kinds a custom field can hold, each with the display label that toString()
 * returns and a flag marking INTEGER, DECIMAL and CURRENCY as numeric.
 */
package com.alvevik.collections.core.model;

public enum FieldType {

    STRING("Text", false),
    INTEGER("Number (whole)", true),
    DECIMAL("Number (fractional)", true),
    DATE("Date", false),
    CURRENCY("Currency", true),
    SELECTION("Selection", false);

    private boolean isNumberType;
    private String displayName;

    FieldType(String displayName, boolean isNumberType) {
        this.displayName = displayName;
        this.isNumberType = isNumberType;
    }

    public boolean isDateType() {
        return this == DATE;
    }

    public boolean isNumberType() {
        return this.isNumberType;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
