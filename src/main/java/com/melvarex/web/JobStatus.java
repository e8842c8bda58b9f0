/*
 * Job lifecycle states; COMPLETE and ERROR end event streams.
 */
package com.melvarex.web;

public enum JobStatus {
    QUEUED, RUNNING, COMPLETE, ERROR
}
