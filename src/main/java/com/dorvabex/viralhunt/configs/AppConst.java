/*
 * Fills the map once, in a static block when the class first loads, with the single key
 * latest_version.
 */
package com.dorvabex.viralhunt.configs;

import java.util.HashMap;

public class AppConst {

    // Remote config defaults, used where Remote Config has no value for a key.
    public static final HashMap<String, Object> defaultMap = new HashMap<>();

    static {
        defaultMap.put("latest_version", "1");
    }
}
