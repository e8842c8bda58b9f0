package com.melvarex.web;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** State for a single pipeline run. The runner publishes progress through this object; {@link #emitters} holds the SSE subscribers that events are fanned out to. */
public class Job {
    public final String id;
    public final Instant createdAt = Instant.now();
    /**
     * Copy-on-write lets the runner iterate subscribers while request threads add or remove them.
     */
    public final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();

    /**
     * Volatile because the runner thread writes these fields and request threads read them.
     */
    public volatile JobStatus status = JobStatus.QUEUED;
    public volatile String currentStep = "";
    public volatile int stepIndex = 0;
    public volatile int totalSteps = 0;
    public volatile String errorMessage;

    public volatile String generatedCode;
    public volatile String revision;

    public Job(String id) {
        this.id = id;
    }
}
