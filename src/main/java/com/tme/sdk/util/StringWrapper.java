package com.tme.sdk.util;

/**
 * Holds a string that a method hands back beside its return value.
 */
public class StringWrapper {
    /**
     * Null until setValue is called.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
