package com.melvarex.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvarex.RepositoryStubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdaterPipelineTest {

    /** Records what the pipeline reports, as the window and the web adapter receive it. */
    static class Recorder implements UpdaterPipeline.PipelineCallback {
        final List<String> steps = new ArrayList<>();
        String output, revision, error;

        @Override public void onLog(String message) { }
        @Override public void onStep(String stepName, int stepIndex, int totalSteps) {
            steps.add(stepIndex + "/" + totalSteps + " " + stepName);
        }
        @Override public void onComplete(String generatedCode, String rev) { output = generatedCode; revision = rev; }
        @Override public void onError(String message, Exception ex) { error = message; }
    }

    @BeforeEach
    void startRepository() throws Exception {
        RepositoryStubServer.start();
    }

    private static Recorder run(String version, String decompiler) {
        UpdaterPipeline.PipelineConfig config = new UpdaterPipeline.PipelineConfig();
        config.version = version;
        config.decompiler = decompiler;
        Recorder recorder = new Recorder();
        new UpdaterPipeline(config, recorder).run();
        return recorder;
    }

    @Test
    void runResolvesTheLatestClientAndGeneratesItsNamesAndWritePatterns() {
        Recorder r = run(null, "vineflower");

        assertNull(r.error);
        assertEquals("236", r.revision);
        assertEquals(7, r.steps.size());
        assertTrue(r.steps.get(3).startsWith("4/7 ") && r.steps.get(3).contains("this may take"));
        String out = r.output;
        assertTrue(out.startsWith("public class ObfuscatedNames {\n"));
        for (String constant : new String[] {
                "packetBufferNodeClassName = \"mi\"", "clientPacketClassName = \"kb\"",
                "classContainingGetPacketBufferNodeName = \"dq\"", "packetWriterFieldName = \"ib\"",
                "addNodeMethodName = \"ab\"", "packetBufferNodeFieldName = \"bc\"", "DoActionClassName = \"ek\"",
                "DoActionMethodName = \"hy\"", "EventMouseClickObfuscatedName = \"ab\"",
                "doActionGarbageValue = \"-1934521277\"", "bufferClassName = \"wm\"", "extendedBufferClassName = \"vy\"",
                "OPLOC1_OBFUSCATEDNAME = \"ac\"", "OPLOC1_WRITE2 = \"worldPointX\"", "OPLOC1_METHOD_NAME2 = \"bn\"",
                "OPNPC1_OBFUSCATEDNAME = \"ae\"", "OPOBJ1_OBFUSCATEDNAME = \"af\"", "OPOBJ1_METHOD_NAME3 = \"dj\"",
                "EVENT_MOUSE_CLICK_OBFUSCATEDNAME = \"ab\"", "EVENT_MOUSE_CLICK_WRITE2 = \"mouseInfo\"",
                "RESUME_COUNTDIALOG_OBFUSCATEDNAME = \"ah\""}) {
            assertTrue(out.contains("public static final String " + constant + ";"), constant);
        }
        // The alias writes (s 0, plain, s 128), the static Buffer writer and the 4-byte writer.
        assertTrue(out.contains("OPNPC1_WRITES = new String[][]{\n            {\"s 0\"},\n            {\"v\"},\n"
                + "            {\"s 128\"}\n    };"));
        assertTrue(out.contains("{\"a 128\", \"r 8\"},"));
        assertTrue(out.contains("RESUME_COUNTDIALOG_WRITES = new String[][]{\n            {\"r 24\", \"r 16\", \"r 8\", \"v\"}\n"));
        assertTrue(out.endsWith("}\n"));
    }

    @Test
    void runWithAVersionTheRepositoryLacksFailsAtTheDownload() {
        Recorder r = run("0.0.1", "cfr");

        assertNull(r.output);
        assertTrue(r.error.startsWith("Downloading injected client failed") && r.error.contains("404"), r.error);
    }

    @Test
    void latestVersionInfoComesFromTheRepositoryMetadata() throws Exception {
        assertArrayEquals(new String[] {"1.12.7", "236"}, UpdaterPipeline.fetchLatestVersionInfo());

        RepositoryStubServer.pointAtClosedPort();
        assertThrows(Exception.class, UpdaterPipeline::fetchLatestVersionInfo);
        Recorder r = run(null, "vineflower");
        assertTrue(r.error.startsWith("Resolving version failed"), r.error);
    }
}
