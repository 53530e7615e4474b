/*
 * A small working replacement for the RxFFmpeg library (io.microshow.rxffmpeg), written for this
 * project. It runs the system's ffmpeg program (found on PATH, /usr/bin/ffmpeg on Debian) on the
 * command array, whose first element is the program's name (as argv[0]) and is replaced by the
 * program; the other elements are its arguments. The run happens on a background thread once subscribe() is called; the progress read
 * from ffmpeg's "time=" lines (against the first "Duration:" line), the finish (exit code 0) and
 * the error (any other exit, with the last lines ffmpeg printed) are posted to the main thread.
 * exit() stops the command last subscribed: its ffmpeg is ended and only onCancel is posted.
 */
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    private static final String FFMPEG_PROGRAM = "ffmpeg";
    private static final int ERROR_TAIL_LINES = 10;
    private static final Pattern DURATION_PATTERN = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME_PATTERN = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private static RxFFmpegInvoke instance;

    private Command running_command;

    public static RxFFmpegInvoke getInstance() {
        if (instance == null) {
            instance = new RxFFmpegInvoke();
        }
        return instance;
    }

    public Command runCommandRxJava(String[] commands) {
        return new Command(commands);
    }

    public synchronized void exit() {
        if (running_command != null) {
            running_command.Cancel();
        }
    }

    /**
     * One ffmpeg run, started by subscribe().
     */
    public class Command {
        private final String[] commands;
        private Process process;
        private boolean cancelled;

        private Command(String[] commands) {
            this.commands = commands;
        }

        public void subscribe(final RxFFmpegSubscriber subscriber) {
            final Handler main_handler = new Handler(Looper.getMainLooper());
            synchronized (RxFFmpegInvoke.this) {
                running_command = this;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RunFFmpeg(subscriber, main_handler);
                }
            }, "RxFFmpeg").start();
        }

        private synchronized void Cancel() {
            cancelled = true;
            if (process != null) {
                process.destroyForcibly();
            }
        }

        private synchronized Process Start(ProcessBuilder builder) throws IOException {
            process = cancelled ? null : builder.start();
            return process;
        }

        private synchronized boolean IsCancelled() {
            return cancelled;
        }

        private void RunFFmpeg(final RxFFmpegSubscriber subscriber, Handler main_handler) {
            List<String> arguments = new ArrayList<>();
            arguments.add(FFMPEG_PROGRAM);
            for (int i = 1; i < commands.length; i++) {
                arguments.add(commands[i]);
            }

            ArrayDeque<String> last_lines = new ArrayDeque<>();
            final int exit_code;
            try {
                ProcessBuilder builder = new ProcessBuilder(arguments);
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                Process process = Start(builder);
                if (process == null) {
                    PostCancel(subscriber, main_handler);
                    return;
                }
                // ffmpeg gets no input: a question such as "Overwrite? [y/N]" reads end of input
                // and ends the run with an error.
                process.getOutputStream().close();

                long duration_ms = 0;
                Reader reader = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8);
                StringBuilder line = new StringBuilder();
                int c;
                // ffmpeg ends its progress lines with '\r', so both '\r' and '\n' end a line.
                while ((c = reader.read()) != -1) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    String text = line.toString();
                    line.setLength(0);

                    last_lines.addLast(text);
                    if (last_lines.size() > ERROR_TAIL_LINES) {
                        last_lines.removeFirst();
                    }

                    Matcher duration_matcher = DURATION_PATTERN.matcher(text);
                    if (duration_ms == 0 && duration_matcher.find()) {
                        duration_ms = ToMilliseconds(duration_matcher);
                    }
                    Matcher time_matcher = TIME_PATTERN.matcher(text);
                    if (time_matcher.find()) {
                        final long time_ms = ToMilliseconds(time_matcher);
                        final int percent = duration_ms > 0 ? (int) Math.min(100, time_ms * 100 / duration_ms) : 0;
                        main_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                subscriber.onProgress(percent, time_ms);
                            }
                        });
                    }
                }
                exit_code = process.waitFor();
            } catch (IOException | InterruptedException e) {
                if (IsCancelled()) {
                    PostCancel(subscriber, main_handler);
                    return;
                }
                final String message = "ffmpeg could not run: " + e.getMessage();
                main_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        subscriber.onError(message);
                    }
                });
                return;
            }

            if (IsCancelled()) {
                PostCancel(subscriber, main_handler);
            } else if (exit_code == 0) {
                main_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        subscriber.onFinish();
                    }
                });
            } else {
                final String message = "ffmpeg exited with code " + exit_code + ":\n" + String.join("\n", last_lines);
                main_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        subscriber.onError(message);
                    }
                });
            }
        }

        private void PostCancel(final RxFFmpegSubscriber subscriber, Handler main_handler) {
            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    subscriber.onCancel();
                }
            });
        }

        private static long ToMilliseconds(Matcher matcher) {
            long hours = Long.parseLong(matcher.group(1));
            long minutes = Long.parseLong(matcher.group(2));
            double seconds = Double.parseDouble(matcher.group(3));
            return (hours * 3600 + minutes * 60) * 1000 + Math.round(seconds * 1000);
        }
    }
}
