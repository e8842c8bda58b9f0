package com.melvarex.values;

import com.melvarex.PatternSearcher;
import com.melvarex.SearchContext;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the integer literal (-?\d+) passed as the last argument to the do-action method call in client.java. Uses the class/method names already resolved in the search context. */
public class DoActionGarbageValue implements PatternSearcher {
    /**
     * Stays "Unknown" until a match is found; a later successful match overwrites it.
     */
    private String garbageValue = "Unknown";

    @Override
    public boolean matches(File file, String content, SearchContext context) {
        String className = context.getResolvedName("DoActionClassName");
        String methodName = context.getResolvedName("DoActionMethodName");

        // Both names are resolved by earlier searchers; until then this searcher never matches.
        if (className == null || methodName == null) return false;
        if (!file.getName().equals("client.java")) return false;

        // Names are quoted so regex characters in them match literally. [^;]+ keeps the match
        // within one statement; e.g. "A.b(x, y, -42);" captures "-42".
        Pattern p = Pattern.compile(
                Pattern.quote(className) + "\\." + Pattern.quote(methodName) + "\\([^;]+,\\s*(-?\\d+)\\s*\\)\\s*;"
        );
        Matcher m = p.matcher(content);
        if (m.find()) {
            this.garbageValue = m.group(1);
            return true;
        }
        return false;
    }

    @Override public String getObfuscatedName() { return garbageValue; }
    @Override public String getDescription() { return "doActionGarbageValue"; }
}
