/*
 * Passes names resolved by earlier searchers to later searchers and to the packet scanner through
 * one map, which fills up as a pipeline run goes.
 */
package com.melvarex;

import java.util.HashMap;
import java.util.Map;

/**
 * Names resolved by the searchers, keyed by each searcher's description. A key stays null until a
 * searcher resolves it.
 */
public class SearchContext {
    private final Map<String, String> resolvedNames = new HashMap<>();

    public String getResolvedName(String key) {
        return resolvedNames.get(key);
    }

    public void setResolvedName(String key, String name) {
        resolvedNames.put(key, name);
    }
}
