/*
 * Serves JSON and server-sent-event endpoints under /api through which clients look up the latest
 * version, start a pipeline job, follow its progress and download the generated source. Job
 * creation normalizes and validates the request into a pipeline config and hands it to the job
 * manager, whose returned Job id keys every later call. Progress reaches clients two ways: getJob
 * reads the Job's volatile fields, while streamEvents puts an emitter on the Job's list so
 * pipeline callbacks can push events to it. Download only answers once the job is complete and
 * holds code.
 */
package com.melvarex.web;

import com.melvarex.ui.UpdaterPipeline;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api")
public class PipelineController {

    /**
     * The {0,32} bound lets an empty string pass, which createJob later turns into null; "1.2.3"
     * passes, "a b" fails on the space.
     */
    private static final Pattern SAFE_TOKEN = Pattern.compile("^[A-Za-z0-9._-]{0,32}$");

    private final JobManager jobManager;

    public PipelineController(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    @GetMapping("/health")
    public ResponseEntity<Map<String, String>> health() {
        return ResponseEntity.ok(Map.of("status", "ok"));
    }

    @GetMapping("/version/latest")
    public ResponseEntity<Map<String, String>> latestVersion() {
        try {
            // info[0] is the version and info[1] the revision; a null either way is sent as an
            // empty string because Map.of rejects null values.
            String[] info = UpdaterPipeline.fetchLatestVersionInfo();
            return ResponseEntity.ok(Map.of(
                    "version", info[0] == null ? "" : info[0],
                    "revision", info[1] == null ? "" : info[1]));
        } catch (Exception e) {
            // Any failure is reported as 502, with safeMessage supplying the text.
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body(Map.of("error", safeMessage(e)));
        }
    }

    @PostMapping("/jobs")
    public ResponseEntity<Map<String, String>> createJob(@RequestBody JobRequest request) {
        // A missing body or field becomes an empty string through trim, so the checks below never
        // see null.
        String version = trim(request == null ? null : request.version());
        String revision = trim(request == null ? null : request.revision());
        String decompiler = trim(request == null ? null : request.decompiler());

        if (!SAFE_TOKEN.matcher(version).matches() || !SAFE_TOKEN.matcher(revision).matches()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "Invalid version/revision format."));
        }
        // Empty means no choice; otherwise only these two exact, case-sensitive names are
        // accepted.
        if (!decompiler.isEmpty() && !decompiler.equals("cfr") && !decompiler.equals("vineflower")) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "Invalid decompiler. Use 'cfr' or 'vineflower'."));
        }

        UpdaterPipeline.PipelineConfig config = new UpdaterPipeline.PipelineConfig();
        // Empty version and revision become null in the config, and an empty third option falls
        // back to the second accepted name.
        config.version = version.isEmpty() ? null : version;
        config.revision = revision.isEmpty() ? null : revision;
        config.decompiler = decompiler.isEmpty() ? "vineflower" : decompiler;

        try {
            Job job = jobManager.submit(config);
            return ResponseEntity.ok(Map.of("jobId", job.id));
        } catch (JobManager.JobBusyException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of("error", e.getMessage()));
        }
    }

    @GetMapping(path = "/jobs/{id}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamEvents(@PathVariable("id") String id) {
        Job job = jobManager.get(id);
        SseEmitter emitter = new SseEmitter(0L);
        if (job == null) {
            // An unknown id still gets an emitter, closed with an error at once instead of a 404.
            emitter.completeWithError(new IllegalArgumentException("Unknown job id"));
            return emitter;
        }

        // Added before the status is read so events published from here on reach it; completion
        // and timeout drop it from the list again.
        job.emitters.add(emitter);
        emitter.onCompletion(() -> job.emitters.remove(emitter));
        emitter.onTimeout(() -> job.emitters.remove(emitter));

        // If the job already finished by the time we subscribe, immediately deliver the terminal event so the client gets a closed stream.
        if (job.status == JobStatus.COMPLETE) {
            sendAndComplete(emitter, "complete", job.revision);
        } else if (job.status == JobStatus.ERROR) {
            sendAndComplete(emitter, "error", job.errorMessage);
        }
        return emitter;
    }

    @GetMapping("/jobs/{id}")
    public ResponseEntity<Map<String, Object>> getJob(@PathVariable("id") String id) {
        Job job = jobManager.get(id);
        if (job == null) return ResponseEntity.notFound().build();
        // Null revision and error go out as empty strings since Map.of throws on null values.
        return ResponseEntity.ok(Map.of(
                "id", job.id,
                "status", job.status.name(),
                "step", job.currentStep,
                "stepIndex", job.stepIndex,
                "totalSteps", job.totalSteps,
                "revision", job.revision == null ? "" : job.revision,
                "error", job.errorMessage == null ? "" : job.errorMessage));
    }

    @GetMapping("/jobs/{id}/download")
    public ResponseEntity<byte[]> download(@PathVariable("id") String id) {
        Job job = jobManager.get(id);
        // Answers 404 for an unknown job, one not yet complete, or one without stored code.
        if (job == null || job.status != JobStatus.COMPLETE || job.generatedCode == null) {
            return ResponseEntity.notFound().build();
        }
        String filename = "ObfuscatedNames_" + job.revision + ".java";
        byte[] bytes = job.generatedCode.getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(bytes);
    }

    /**
     * Sends a single named event, with null data as an empty string, then closes the emitter.
     */
    private void sendAndComplete(SseEmitter emitter, String event, String data) {
        try {
            emitter.send(SseEmitter.event().name(event).data(data == null ? "" : data));
            emitter.complete();
        } catch (Exception ignored) {
            // Failures on a closed emitter are ignored.
        }
    }

    private static String trim(String s) {
        // Trimming means "  1.0 " is validated and stored as "1.0".
        return s == null ? "" : s.trim();
    }

    private static String safeMessage(Exception e) {
        // Falls back to the simple class name when the exception carries no message.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Any field left out of the JSON arrives as null and is treated as empty.
     */
    public record JobRequest(String version, String revision, String decompiler) {}
}
