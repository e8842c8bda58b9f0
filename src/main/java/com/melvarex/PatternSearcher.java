package com.melvarex;

import java.io.File;

/**
 * Implementations test one source file's content against a single pattern, using the shared
 * search context.
 */
public interface PatternSearcher {
    /**
     * Checks whether the pattern matches.
     * @param file The source file
     * @param content The file's content
     * @param context The search context
     * @return true if the pattern matches
     */
    boolean matches(File file, String content, SearchContext context);

    /**
     * The obfuscated name this searcher looks for.
     */
    String getObfuscatedName();
    
    /**
     * Description of the search.
     */
    String getDescription();
}
