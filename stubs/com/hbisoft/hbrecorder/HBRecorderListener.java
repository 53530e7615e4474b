/*
 * Small working replacement, written for this project, for the HBRecorder library's listener.
 * HBRecorder calls it when a recording starts, when a stopped recording's file is complete, and
 * when a recording cannot start or the recorder reports a problem (error code and reason).
 */
package com.hbisoft.hbrecorder;

public interface HBRecorderListener {

    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);
}
