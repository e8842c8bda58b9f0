package com.melvarex;

import java.io.File;

/**
 * Implementations test one file path within a directory against a single pattern, using the shared
 * search context.
 */
public interface PatternSearcher {
    /**
     * Checks whether the pattern matches.
     * @param directory The directory to search
     * @param filePath The file path
     * @param context The search context
     * @return true if the pattern matches
     */
    boolean matches(File directory, String filePath, SearchContext context);

    /**
     * The obfuscated name this searcher looks for.
     */
    String getObfuscatedName();
    
    /**
     * Description of the search.
     */
    String getDescription();
}
