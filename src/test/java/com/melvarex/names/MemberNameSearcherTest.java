/*
 * Checks that MemberNameSearcher skips annotations standing between the export and the
 * declaration. It also checks that an owner key limits it to the file named after the owner
 * resolved in the SearchContext.
 */
package com.melvarex.names;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvarex.SearchContext;

import java.io.File;

import org.junit.jupiter.api.Test;

class MemberNameSearcherTest {

    @Test
    void findsTheExportedMemberPastOtherAnnotationsAndOnlyInItsOwner() {
        String source = """
                public class fr {
                   @Export(value="addNode")
                   @ObfuscatedSignature(descriptor = "(Lmi;I)V")
                   @Deprecated
                   public final void ab(mi var1) {
                   }

                   @Export("packetBuffer")
                   public wm ag;
                }
                """;
        SearchContext context = new SearchContext();

        MemberNameSearcher addNode = new MemberNameSearcher("addNodeMethodName", "addNode", null);
        assertTrue(addNode.matches(new File("fr.java"), source, context));
        assertEquals("ab", addNode.getObfuscatedName());

        MemberNameSearcher packetBuffer = new MemberNameSearcher("packetBufferNodeFieldName", "packetBuffer",
                "packetBufferNodeClassName");
        // The owner key is not yet resolved, so no file matches.
        assertFalse(packetBuffer.matches(new File("fr.java"), source, context));
        context.setResolvedName("packetBufferNodeClassName", "mi");
        // The owner is now mi, but the file is fr.java.
        assertFalse(packetBuffer.matches(new File("fr.java"), source, context));
        // The same text under mi.java matches, and packetBuffer's field is ag.
        assertTrue(packetBuffer.matches(new File("mi.java"), source, context));
        assertEquals("ag", packetBuffer.getObfuscatedName());
    }
}
