/*
 * A small working replacement for the RxFFmpeg library (io.microshow.rxffmpeg), written for this
 * project: the receiver of one FFmpeg run. Every callback arrives on the main thread.
 * onProgress gives the percent done (0-100) and the position reached, in milliseconds.
 * onCancel comes instead of onFinish or onError when RxFFmpegInvoke.exit() stopped the run.
 */
package io.microshow.rxffmpeg;

public abstract class RxFFmpegSubscriber {
    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);
}
