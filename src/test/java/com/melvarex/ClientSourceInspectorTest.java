/*
 * Checks that inspect flags a directory's client.java as injected only when it carries a RuneLite
 * hook. A missing file or a plain client class yields false, and the plain class also yields a
 * null message.
 */
package com.melvarex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientSourceInspectorTest {

    @Test
    void onlyAClientWithRuneLiteImportsOrHooksIsInjected(@TempDir Path dir) throws Exception {
        // An empty directory has no client.java and yields false.
        assertFalse(ClientSourceInspector.inspect(dir.toFile()).injectedClientSources);

        Files.writeString(dir.resolve("client.java"), "public final class client {\n}\n");
        ClientSourceInspector.InspectionResult vanilla = ClientSourceInspector.inspect(dir.toFile());
        assertFalse(vanilla.injectedClientSources);
        assertNull(vanilla.message);

        // A method whose name starts with $rl$ is enough, and the message then names the directory
        // that was inspected.
        Files.writeString(dir.resolve("client.java"), "public final class client {\n   void $rl$init() {}\n}\n");
        ClientSourceInspector.InspectionResult hooked = ClientSourceInspector.inspect(dir.toFile());
        assertTrue(hooked.injectedClientSources);
        assertTrue(hooked.message.contains(dir.toString()));
    }
}
