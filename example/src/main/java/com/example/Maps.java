/*
 * Creates maps, a list and a raw map in static, instance and local storage, keyed by BaseKey,
 * SpecialKey or String, so that a scan meets each kind of key and container.
 */
package com.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** SpecialKey is listed in className.txt; each line marked "reported" gives one MAP_KEY_UNEXPECTED. */
public class Maps {
    private static Map<BaseKey, String> byBase;
    private Map<SpecialKey, String> bySpecial;
    private Map<String, String> byName;
    private List<SpecialKey> keys;
    /**
     * No type arguments, so no key type is declared.
     */
    private Map raw;

    static {
        byBase = new HashMap<>(); // reported
    }

    public Maps() {
        bySpecial = new TreeMap<>(); // reported
        byName = new HashMap<>();
        keys = new ArrayList<>();
        raw = new HashMap();
    }

    public int locals() {
        Map<SpecialKey, Integer> special = new HashMap<>(); // reported
        HashMap<BaseKey, Integer> base = new HashMap<>(); // reported
        Map<String, Integer> names = new HashMap<>();
        List<SpecialKey> list = new ArrayList<>();
        Map rawLocal = new HashMap();
        // Summing the sizes reads every local; all are empty, so the result is 0.
        return special.size() + base.size() + names.size() + list.size() + rawLocal.size();
    }
}
