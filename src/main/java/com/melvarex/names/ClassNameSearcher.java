package com.melvarex.names;

import com.melvarex.PatternSearcher;
import com.melvarex.SearchContext;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Finds the class that carries a RuneLite mapping annotation, such as @Implements("PacketBufferNode")
 * on the class or @Export("menuAction") on one of its members. Decompiled classes have one source
 * file each, so the class name is the file name.
 */
public class ClassNameSearcher implements PatternSearcher {
    private final String description;
    private final Pattern annotation;
    private String className;

    public ClassNameSearcher(String description, String annotationType, String value) {
        this.description = description;
        this.annotation = annotation(annotationType, value);
    }

    /**
     * Vineflower prints @Export("x"), CFR @Export(value="x"); both match.
     */
    static Pattern annotation(String type, String value) {
        // Only the value is quoted, so its characters match literally. Export with
        // getPacketBufferNode matches @Export("getPacketBufferNode") and @Export(value =
        // "getPacketBufferNode"), but not a longer value, since the closing quote must follow at
        // once.
        return Pattern.compile("@" + type + "\\(\\s*(?:value\\s*=\\s*)?\"" + Pattern.quote(value) + "\"\\s*\\)");
    }

    @Override
    public boolean matches(File file, String content, SearchContext context) {
        if (!annotation.matcher(content).find()) return false;
        // For fr.java this stores fr, overwriting any name from an earlier hit.
        className = file.getName().replace(".java", "");
        return true;
    }

    @Override public String getObfuscatedName() { return className; }
    @Override public String getDescription() { return description; }
}
