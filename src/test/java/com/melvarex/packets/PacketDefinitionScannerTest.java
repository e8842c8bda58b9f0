/*
 * Writes a few sources to a temp directory, seeds a SearchContext with the names the searchers
 * would resolve, and runs PacketDefinitionScanner over them. It checks that the buffer classes are
 * found through mi's field and that, of two scans of action 3, the one with the expected five
 * writes wins. It also checks that packets are named by action code or by write pattern, and that
 * unmapped actions are kept as definitions but left out of the generated constants.
 */
package com.melvarex.packets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvarex.SearchContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacketDefinitionScannerTest {

    /**
     * Each body shows how much its method writes: ax one byte and ay four bytes, high byte first.
     * cs takes a String and ct a byte array.
     */
    private static final String BUFFER = """
            public class vy {
               public byte[] ar;
               public int ac;

               public void ax(int var1) {
                  this.ar[this.ac++] = (byte)var1;
               }

               public void ay(int var1) {
                  this.ar[this.ac++] = (byte)(var1 >> 24);
                  this.ar[this.ac++] = (byte)(var1 >> 16);
                  this.ar[this.ac++] = (byte)(var1 >> 8);
                  this.ar[this.ac++] = (byte)var1;
               }

               public void cs(String var1) {
                  this.ar[this.ac++] = 0;
               }

               public void ct(byte[] var1) {
                  this.ar[this.ac++] = var1[0];
               }
            }
            """;

    /**
     * hy branches on var2. Each branch builds a node through dq.ae with a kb field, writes through
     * bc and passes it to client.ib.ab, the names seeded into the context below.
     */
    private static final String ACTIONS = """
            public class ek {
               static final void hy(int var0, int var1, int var2) {
                  if (var2 == 3) {
                     mi var5 = dq.ae(kb.ac);
                     var5.bc.ax(var1);
                     var5.bc.ax(var0);
                     var5.bc.ax(0);
                     var5.bc.ax(1);
                     client.ib.ab(var5);
                  } else if (var2 == 57) {
                     mi var6 = dq.ae(kb.ad);
                     var6.bc.ay(var1);
                     var6.bc.ax(var0);
                     var6.bc.ax(0);
                     var6.bc.ay(1);
                     client.ib.ab(var6);
                  } else if (var2 == 999) {
                     mi var7 = dq.ae(kb.ae);
                     var7.bc.ax(var1);
                     client.ib.ab(var7);
                  }
               }
            }
            """;

    /**
     * Action 3 again, here with five writes, the last one through ct.
     */
    private static final String MORE = """
            public class gz {
               static void aa(int var0, String var1) {
                  if (var0 == 3) {
                     mi var2 = dq.ae(kb.ac);
                     var2.bc.ax(var0);
                     var2.bc.ax(var0);
                     var2.bc.ax(0);
                     var2.bc.ax(1);
                     var2.bc.ct(null);
                     client.ib.ab(var2);
                  }
               }
            }
            """;

    /**
     * No action branch here, just a length byte followed by a string.
     */
    private static final String DIALOG = """
            public class hs {
               static void ab(String var1) {
                  mi var3 = dq.ae(kb.af);
                  var3.bc.ax(var1.length());
                  var3.bc.cs(var1);
                  client.ib.ab(var3);
               }
            }
            """;

    @Test
    void choosesTheBestScanAndNamesPacketsByActionCodeAndHeuristics(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("vy.java"), BUFFER);
        // mi's field bc has type wm, which extends vy, where the write methods live.
        Files.writeString(dir.resolve("wm.java"), "public class wm extends vy {\n}\n");
        Files.writeString(dir.resolve("mi.java"), "public class mi {\n   public wm bc;\n}\n");
        Files.writeString(dir.resolve("ek.java"), ACTIONS);
        Files.writeString(dir.resolve("gz.java"), MORE);
        Files.writeString(dir.resolve("hs.java"), DIALOG);
        SearchContext context = new SearchContext();
        Map.of("classContainingGetPacketBufferNodeName", "dq", "clientPacketClassName", "kb",
                "packetWriterFieldName", "ib", "addNodeMethodName", "ab", "packetBufferNodeClassName", "mi",
                "packetBufferNodeFieldName", "bc", "DoActionClassName", "ek", "EventMouseClickObfuscatedName", "zz")
                .forEach(context::setResolvedName);

        PacketDefinitionScanner scanner = new PacketDefinitionScanner();
        Map<String, PacketDefinitionScanner.PacketDefinition> definitions = scanner.scan(dir.toFile(), context);

        // The field's own type is reported as the packet buffer and its superclass as the extended
        // buffer.
        assertEquals("wm", scanner.getPacketBufferClass());
        assertEquals("vy", scanner.getExtendedBufferClass());
        // OPLOC1 expects 5 writes: the later scan with 5 (one of them unclassified) replaces the one with 4.
        assertEquals("gz", definitions.get("OPLOC1").sourceFile);
        String constants = scanner.generateConstants();
        assertTrue(constants.contains("OPLOC1_METHOD_NAME5 = \"ct\";"));
        // The last row of OPLOC1's write table is "?" for the ct write, which the scanner leaves
        // unclassified.
        assertTrue(constants.contains("            {\"?\"}\n    };"));
        // Action 57 with four writes is IF_BUTTONX; an unmapped action code is left out of the constants.
        assertTrue(constants.contains("IF_BUTTONX_OBFUSCATEDNAME = \"ad\";"));
        // The fourth write of action 57 is ay(1), named opCode.
        assertTrue(constants.contains("IF_BUTTONX_WRITE4 = \"opCode\";"));
        // The scan still returns a definition for action 999 under a generated name.
        assertTrue(definitions.containsKey("ACTION_999"));
        assertFalse(constants.contains("ACTION_999") || constants.contains("\"ae\""));
        // A length then a string, outside any action, becomes RESUME_NAMEDIALOG.
        assertTrue(constants.contains("RESUME_NAMEDIALOG_OBFUSCATEDNAME = \"af\";"));
        assertTrue(constants.contains("RESUME_NAMEDIALOG_WRITE2 = \"string\";"));
        // Each write gets one row: the ax of the length is "v" and the cs call is "string".
        assertTrue(constants.contains("            {\"v\"},\n            {\"string\"}\n"));
    }
}
