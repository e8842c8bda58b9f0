package com.melvarex.ui;

import com.melvarex.ClientSourceInspector;
import com.melvarex.GamepackCleaner;
import com.melvarex.PatternSearcher;
import com.melvarex.SearchContext;
import com.melvarex.names.ClassNameSearcher;
import com.melvarex.names.MemberNameSearcher;
import com.melvarex.packets.PacketDefinitionScanner;
import com.melvarex.values.DoActionGarbageValue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.benf.cfr.reader.api.CfrDriver;
import org.jetbrains.java.decompiler.api.Decompiler;
import org.jetbrains.java.decompiler.main.decompiler.DirectoryResultSaver;

/**
 * Downloads the injected client from RuneLite's Maven repository, cleans and decompiles it, resolves
 * the obfuscated names and packet writes, and builds the ObfuscatedNames class. The repository is
 * RuneLite's unless the system property runelite.repository or the environment variable
 * RUNELITE_REPOSITORY names another base URL.
 */
public class UpdaterPipeline {

    private static final String DEFAULT_REPOSITORY = "https://repo.runelite.net";
    /**
     * Sent with every onStep as the total, and it equals the seven step() calls in run.
     */
    private static final int TOTAL_STEPS = 7;
    /**
     * One client is shared by every request, and because it follows redirects, fetch sees the
     * final response's status.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public static class PipelineConfig {
        public String version;
        public String revision;
        public String decompiler;
    }

    /**
     * onStep comes before each step's work and onLog during it, and run finishes with onComplete
     * or onError.
     */
    public interface PipelineCallback {
        void onLog(String message);
        void onStep(String stepName, int stepIndex, int totalSteps);
        void onComplete(String generatedCode, String revision);
        void onError(String message, Exception ex);
    }

    private final PipelineConfig config;
    private final PipelineCallback callback;
    /**
     * Name of the step in progress, kept so the catch in run can say which step failed.
     */
    private String currentStep;

    public UpdaterPipeline(PipelineConfig config, PipelineCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    /**
     * Runs every step in order. Any failure ends in onError naming the step that failed.
     */
    public void run() {
        try {
            step(1, "Resolving version");
            String version = config.version;
            String revision = config.revision;
            // The lookup happens only when one value is missing, and it fills only the missing
            // one. The revision can still end up null, which is then logged and passed on as is.
            if (version == null || revision == null) {
                String[] latest = fetchLatestVersionInfo();
                if (version == null) version = latest[0];
                if (revision == null) revision = latest[1];
            }
            callback.onLog("Version " + version + ", revision " + revision);

            step(2, "Downloading injected client");
            // Each run gets its own temp directory, so the downloaded, cleaned and generated files
            // of two runs never mix.
            File workDir = Files.createTempDirectory("packet-updater").toFile();
            File downloaded = new File(workDir, "injected-client-" + version + ".jar");
            String path = "/net/runelite/injected-client/" + version + "/injected-client-" + version + ".jar";
            // fetch returns the whole jar as one byte array before it is written out.
            Files.write(downloaded.toPath(), fetch(path));
            callback.onLog("Downloaded " + downloaded.getPath());

            step(3, "Cleaning gamepack");
            File cleaned = new File(workDir, "cleaned.jar");
            GamepackCleaner.clean(downloaded, cleaned);

            String decompiler = "cfr".equals(config.decompiler) ? "cfr" : "vineflower";
            step(4, "Decompiling with " + decompiler + " (this may take a while)");
            File sourceDir = new File(workDir, "src");
            sourceDir.mkdirs();
            if (decompiler.equals("cfr")) {
                new CfrDriver.Builder().withOptions(Map.of("outputdir", sourceDir.getPath())).build()
                        .analyse(List.of(cleaned.getPath()));
            } else {
                Decompiler.builder().inputs(cleaned).output(new DirectoryResultSaver(sourceDir))
                        .option("log-level", "warn").build().decompile();
            }
            callback.onLog("Decompiled into " + sourceDir.getPath());

            step(5, "Searching obfuscated names");
            ClientSourceInspector.InspectionResult inspection = ClientSourceInspector.inspect(sourceDir);
            callback.onLog(inspection.injectedClientSources ? inspection.message
                    : "client.java does not look like an injected client");
            SearchContext context = new SearchContext();
            List<PatternSearcher> searchers = createSearchers();
            // Must run before the scanner below, which reads the resolved names from context.
            search(sourceDir, searchers, context);

            step(6, "Scanning packet definitions");
            PacketDefinitionScanner scanner = new PacketDefinitionScanner();
            scanner.scan(sourceDir, context);
            scanner.printResults();

            step(7, "Generating ObfuscatedNames");
            StringBuilder out = new StringBuilder("public class ObfuscatedNames {\n");
            for (PatternSearcher searcher : searchers) {
                // Each searcher's description becomes the constant name and its resolved name the
                // value, in the order createSearchers lists them.
                appendConstant(out, searcher.getDescription(), searcher.getObfuscatedName());
            }
            appendConstant(out, "bufferClassName", scanner.getPacketBufferClass());
            appendConstant(out, "extendedBufferClassName", scanner.getExtendedBufferClass());
            out.append("\n").append(scanner.generateConstants()).append("}\n");
            callback.onComplete(out.toString(), revision);
        } catch (Exception e) {
            // e's toString gives the exception class and message, e.g. "Downloading injected
            // client failed: java.io.IOException: HTTP 404 for" followed by the URI.
            callback.onError(currentStep + " failed: " + e, e);
        }
    }

    /**
     * Each searcher runs after the searchers whose names it reads.
     */
    private static List<PatternSearcher> createSearchers() {
        return List.of(
                new ClassNameSearcher("packetBufferNodeClassName", "Implements", "PacketBufferNode"),
                new ClassNameSearcher("clientPacketClassName", "Implements", "ClientPacket"),
                new ClassNameSearcher("classContainingGetPacketBufferNodeName", "Export", "getPacketBufferNode"),
                new MemberNameSearcher("packetWriterFieldName", "packetWriter", null),
                new MemberNameSearcher("addNodeMethodName", "addNode", null),
                new MemberNameSearcher("packetBufferNodeFieldName", "packetBuffer", "packetBufferNodeClassName"),
                new ClassNameSearcher("DoActionClassName", "Export", "menuAction"),
                new MemberNameSearcher("DoActionMethodName", "menuAction", null),
                new MemberNameSearcher("EventMouseClickObfuscatedName", "EVENT_MOUSE_CLICK", "clientPacketClassName"),
                new DoActionGarbageValue());
    }

    /**
     * For each searcher in turn, the first source file in name order that it matches gives its name.
     */
    private void search(File sourceDir, List<PatternSearcher> searchers, SearchContext context) throws IOException {
        // Only .java files directly in sourceDir are listed, and subdirectories are not searched.
        File[] files = sourceDir.listFiles((d, name) -> name.endsWith(".java"));
        // File sorts by path, so the first match stays the same between runs over the same
        // sources.
        Arrays.sort(files);
        // Each file is read once and its text reused by every searcher, with contents kept
        // index-aligned with files.
        List<String> contents = new ArrayList<>();
        for (File file : files) {
            contents.add(Files.readString(file.toPath()));
        }
        for (PatternSearcher searcher : searchers) {
            boolean found = false;
            // Stops at the first file that matches, so later matches in other files are ignored.
            for (int i = 0; i < files.length && !found; i++) {
                found = searcher.matches(files[i], contents.get(i), context);
            }
            if (found) {
                // Only a found name is stored, so a searcher keyed on this one reads null and
                // matches nothing.
                context.setResolvedName(searcher.getDescription(), searcher.getObfuscatedName());
                callback.onLog(searcher.getDescription() + " = " + searcher.getObfuscatedName());
            } else {
                callback.onLog(searcher.getDescription() + " not found");
            }
        }
    }

    private static void appendConstant(StringBuilder out, String name, String value) {
        // The value goes between quotes as given: name addNodeMethodName with value ab gives
        // public static final String addNodeMethodName = "ab";
        out.append("    public static final String ").append(name).append(" = \"").append(value).append("\";\n");
    }

    private void step(int index, String name) {
        currentStep = name;
        callback.onStep(name, index, TOTAL_STEPS);
    }

    /**
     * Returns {version, revision}: the released injected-client version, and the released game
     * revision or null when it can't be read.
     */
    public static String[] fetchLatestVersionInfo() throws IOException, InterruptedException {
        // A failure here propagates, since without a version there is nothing to download, while
        // the revision lookup may fail on its own.
        String version = readRelease("/net/runelite/injected-client/maven-metadata.xml");
        String revision;
        try {
            revision = readRelease("/net/runelite/rs/vanilla/maven-metadata.xml");
        } catch (IOException e) {
            // Covers a non-200 answer, a failed connection and a missing release element, as each
            // ends in an IOException.
            revision = null;
        }
        return new String[] {version, revision};
    }

    private static String readRelease(String path) throws IOException, InterruptedException {
        String metadata = new String(fetch(path));
        // Takes the first release element with the whitespace around its text dropped, e.g.
        // <release> X </release> gives X.
        Matcher m = Pattern.compile("<release>\\s*([^<\\s]+)\\s*</release>").matcher(metadata);
        if (!m.find()) throw new IOException("No release in " + path);
        return m.group(1);
    }

    private static byte[] fetch(String path) throws IOException, InterruptedException {
        // The system property wins, and the environment variable serves only as its default. The
        // built-in repository applies when neither is set.
        String repository = System.getProperty("runelite.repository", System.getenv("RUNELITE_REPOSITORY"));
        URI uri = URI.create((repository != null ? repository : DEFAULT_REPOSITORY) + path);
        HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 is an error, including other 2xx codes.
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " for " + uri);
        return response.body();
    }
}
