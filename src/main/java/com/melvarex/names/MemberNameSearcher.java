/*
 * Matches one regex against a file's text and keeps its first capture as the member name. The
 * regex is built from the export annotation, any annotations after it and the start of the
 * declaration. With an owner key, the file must be named after the class an earlier searcher
 * stored under that key, so the owner's searcher has to run first.
 */
package com.melvarex.names;

import com.melvarex.PatternSearcher;
import com.melvarex.SearchContext;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the field or method annotated @Export("x"). Other annotations may stand between the export
 * and the declaration. When an owner key is given, only the class resolved under that key by an
 * earlier searcher is searched, since the same export name can stand in other classes.
 */
public class MemberNameSearcher implements PatternSearcher {
    /**
     * Each repetition takes one annotation with an optional argument list. Quoted arguments may
     * contain ')', as in descriptor = "(Lmi;I)V", without closing the list early.
     */
    private static final String OTHER_ANNOTATIONS = "(?:@[\\w.]+(?:\\((?:\"[^\"]*\"|[^)\"])*\\))?\\s*)*";

    private final String description;
    private final String ownerKey;
    private final Pattern declaration;
    private String memberName;

    public MemberNameSearcher(String description, String exportName, String ownerKey) {
        this.description = description;
        this.ownerKey = ownerKey;
        // The member name is the first word followed by '(', '=' or ';' in the declaration.
        this.declaration = Pattern.compile(ClassNameSearcher.annotation("Export", exportName).pattern()
                + "\\s*" + OTHER_ANNOTATIONS + "[^;=(@]*?(\\w+)\\s*[(=;]");
    }

    @Override
    public boolean matches(File file, String content, SearchContext context) {
        if (ownerKey != null) {
            String owner = context.getResolvedName(ownerKey);
            if (owner == null || !file.getName().equals(owner + ".java")) return false;
        }
        Matcher m = declaration.matcher(content);
        if (!m.find()) return false;
        // For public final void ab(mi var1) this is ab, and for public wm ag; it is ag. The lazy
        // prefix stops at the first word that '(', '=' or ';' follows, and the prefix can never
        // pass an '@'.
        memberName = m.group(1);
        return true;
    }

    @Override public String getObfuscatedName() { return memberName; }
    @Override public String getDescription() { return description; }
}
