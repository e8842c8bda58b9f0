/*
 * Starts UpdaterPipeline runs for web requests, each on a new named thread. Every Job is kept in a
 * concurrent map, so get can look one up while it runs, and submit refuses a new job while any
 * stored job is queued or running.
 */
package com.melvarex.web;

import com.melvarex.ui.UpdaterPipeline;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/** Keeps every job by id and runs one pipeline at a time, each on its own background thread. */
@Component
public class JobManager {
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    /**
     * Synchronized so two requests can't both find no active job and start two runs.
     */
    public synchronized Job submit(UpdaterPipeline.PipelineConfig config) {
        for (Job active : jobs.values()) {
            if (active.status == JobStatus.QUEUED || active.status == JobStatus.RUNNING) {
                throw new JobBusyException("Job " + active.id + " is still running.");
            }
        }
        Job job = new Job(UUID.randomUUID().toString());
        jobs.put(job.id, job);
        // run catches every Exception and hands it to the callback, so results and failures reach
        // the job through SseCallbackAdapter rather than as a throw from this thread.
        new Thread(() -> {
            job.status = JobStatus.RUNNING;
            new UpdaterPipeline(config, new SseCallbackAdapter(job)).run();
        }, "pipeline-" + job.id).start();
        return job;
    }

    public Job get(String id) {
        return jobs.get(id);
    }

    public static class JobBusyException extends RuntimeException {
        public JobBusyException(String message) {
            super(message);
        }
    }
}
