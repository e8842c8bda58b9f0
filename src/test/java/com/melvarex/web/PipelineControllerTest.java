package com.melvarex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvarex.RepositoryStubServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PipelineControllerTest {

    @Autowired
    private TestRestTemplate http;

    @BeforeEach
    void startRepository() throws Exception {
        RepositoryStubServer.start();
    }

    private ResponseEntity<Map> post(String version, String revision, String decompiler) {
        return http.postForEntity("/api/jobs", new PipelineController.JobRequest(version, revision, decompiler), Map.class);
    }

    @Test
    void healthAndLatestVersion() throws Exception {
        assertEquals(Map.of("status", "ok"), http.getForObject("/api/health", Map.class));
        assertEquals(Map.of("version", "1.12.7", "revision", "236"), http.getForObject("/api/version/latest", Map.class));

        RepositoryStubServer.pointAtClosedPort();
        ResponseEntity<Map> failed = http.getForEntity("/api/version/latest", Map.class);
        assertEquals(HttpStatus.BAD_GATEWAY, failed.getStatusCode());
        assertTrue(failed.getBody().containsKey("error"));
    }

    @Test
    void jobRunsToCompletionAndIsFollowedPolledAndDownloaded() {
        ResponseEntity<Map> created = post("", "", "cfr");
        assertEquals(HttpStatus.OK, created.getStatusCode());
        String id = (String) created.getBody().get("jobId");
        // A second job while this one runs is refused.
        assertEquals(HttpStatus.CONFLICT, post("", "", "vineflower").getStatusCode());

        String events = http.getForObject("/api/jobs/" + id + "/events", String.class);
        assertTrue(events.contains("event:complete\ndata:236"), events);

        Map<?, ?> job = http.getForObject("/api/jobs/" + id, Map.class);
        assertEquals("COMPLETE", job.get("status"));
        assertEquals("236", job.get("revision"));
        assertEquals(7, job.get("stepIndex"));
        assertEquals(7, job.get("totalSteps"));

        ResponseEntity<String> download = http.getForEntity("/api/jobs/" + id + "/download", String.class);
        assertEquals("attachment; filename=\"ObfuscatedNames_236.java\"",
                download.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
        assertTrue(download.getBody().contains("public static final String OPNPC1_OBFUSCATEDNAME = \"ae\";"));
    }

    @Test
    void failedJobEndsItsEventStreamWithTheError() {
        String id = (String) post("0.0.1", "236", "vineflower").getBody().get("jobId");

        String events = http.getForObject("/api/jobs/" + id + "/events", String.class);
        assertTrue(events.contains("event:error\ndata:Downloading injected client failed"), events);
        assertEquals("ERROR", http.getForObject("/api/jobs/" + id, Map.class).get("status"));
        assertEquals(HttpStatus.NOT_FOUND, http.getForEntity("/api/jobs/" + id + "/download", String.class).getStatusCode());
    }

    @Test
    void aStreamCompletedBeforeTheRunnerSendsIsDroppedAndTheOthersStillClose() {
        Job job = new Job("done");
        SseEmitter completed = new SseEmitter(0L);
        completed.complete();
        job.emitters.addAll(List.of(completed, new SseEmitter(0L)));

        new SseCallbackAdapter(job).onComplete("class ObfuscatedNames {}", "236");

        assertTrue(job.emitters.isEmpty());
    }

    @Test
    void badRequestsAndUnknownIds() {
        assertEquals(HttpStatus.BAD_REQUEST, post("1.12.7;rm", "", "").getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, post("", "", "procyon").getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, http.getForEntity("/api/jobs/nope", Map.class).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, http.getForEntity("/api/jobs/nope/download", String.class).getStatusCode());
        assertTrue(http.getForEntity("/api/jobs/nope/events", String.class).getStatusCode().isError());
    }
}
