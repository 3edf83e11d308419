package com.example;

import java.util.HashMap;
import java.util.Map;

/** Analysed after Maps, which it calls; its bySpecial shares only a name with the one in Maps and is not reported. */
public class Names {
    private Map<String, Integer> bySpecial;

    public Names() {
        bySpecial = new HashMap<>();
        bySpecial.put("locals", new Maps().locals());
    }
}
