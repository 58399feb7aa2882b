package com.melronor.ima.support;

import java.util.HashMap;

/**
 * The named values handed to a GenericTask.
 */
public class TaskParams {

    private final HashMap<String, Object> params = new HashMap<String, Object>();

    public void put(String key, Object value) {
        // A second put with the same key replaces the first value; a stored null reads back like a
        // missing key.
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    /**
     * Returns null when the key is missing, else the value as text.
     */
    public String getString(String key) {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }
}
