package com.melvarex.web;

import com.melvarex.ui.UpdaterPipeline;

import java.io.IOException;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Bridges pipeline callbacks to a single {@link Job}. Records current state for polling clients and fans events out to every SSE emitter subscribed to the job. Emitters that throw on send are removed from the job's list. */
public class SseCallbackAdapter implements UpdaterPipeline.PipelineCallback {
    private final Job job;

    public SseCallbackAdapter(Job job) {
        this.job = job;
    }

    @Override
    public void onLog(String message) {
        send("log", message);
    }

    @Override
    public void onStep(String stepName, int stepIndex, int totalSteps) {
        // State is stored before sending so polling clients see it even with no subscribers.
        job.currentStep = stepName;
        job.stepIndex = stepIndex;
        job.totalSteps = totalSteps;
        send("step", stepIndex + "/" + totalSteps + ": " + stepName);
    }

    @Override
    public void onComplete(String generatedCode, String revision) {
        // Code and revision are written before the volatile status, so a reader seeing COMPLETE
        // also finds them.
        job.generatedCode = generatedCode;
        job.revision = revision;
        job.status = JobStatus.COMPLETE;
        send("complete", revision);
        completeEmitters();
    }

    @Override
    public void onError(String message, Exception ex) {
        // Precedence: explicit message, then the exception's message, else "Unknown error".
        job.errorMessage = message != null ? message : (ex != null && ex.getMessage() != null ? ex.getMessage() : "Unknown error");
        job.status = JobStatus.ERROR;
        send("error", job.errorMessage);
        completeEmitters();
    }

    private void send(String eventName, String data) {
        // Iteration uses a snapshot of the copy-on-write list, so removing inside the loop is
        // allowed.
        for (SseEmitter emitter : job.emitters) {
            try {
                emitter.send(SseEmitter.event().name(eventName).data(data == null ? "" : data));
            } catch (IOException | IllegalStateException disconnected) {
                // Remove the emitter that failed to send or was already completed.
                job.emitters.remove(emitter);
            }
        }
    }

    private void completeEmitters() {
        for (SseEmitter emitter : job.emitters) {
            emitter.complete();
        }
        // After the terminal event every subscriber is closed and the list emptied.
        job.emitters.clear();
    }
}
