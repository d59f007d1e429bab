package com.evdavia.app.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's values, by key (such as "user_email"). The app's sign-in sets them; a key
 * that was never set reads as null.
 */
public class User {

    private static final Map<String, String> data = new HashMap<String, String>();

    public static String getData(String key) {
        return data.get(key);
    }

    /**
     * A null value makes the key read as null, as if never set; the tests clear email this way.
     */
    public static void setData(String key, String value) {
        data.put(key, value);
    }
}
