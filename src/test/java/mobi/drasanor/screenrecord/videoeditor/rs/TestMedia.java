package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Test helper: makes real media with Debian's ffmpeg, reads it back with ffprobe, feeds the host. */
public final class TestMedia {

    private TestMedia() {
    }

    /** A 320x240 mp4 with a sine sound track, seconds long; the host's metadata is fed for it. */
    public static File video(File file, int seconds) throws Exception {
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", mkParent(file).getPath());
        feed(file);
        return file;
    }

    /** An audio file (mp3, wav, ... by its extension) with a sine of the given frequency. */
    public static File audio(File file, int seconds, int frequency) throws Exception {
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=" + frequency,
                "-t", String.valueOf(seconds), mkParent(file).getPath());
        feed(file);
        return file;
    }

    /** Feeds the host's MediaMetadataRetriever with what ffprobe reads from the file. */
    public static void feed(File file) throws Exception {
        String path = file.getAbsolutePath();
        long ms = Math.round(duration(file) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        List<String> video = streams(file, "v", "width,height");
        if (!video.isEmpty()) {
            String[] wh = video.get(0).split(",");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, wh[0]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, wh[1]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        }
    }

    /** The container's duration in seconds. */
    public static double duration(File file) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).trim());
    }

    /** The loudest sample, in dB, of the file's sound between the two times in seconds. */
    public static double maxVolume(File file, double from, double to) throws Exception {
        String out = run("ffmpeg", "-v", "info", "-ss", String.valueOf(from), "-t", String.valueOf(to - from),
                "-i", file.getPath(), "-vn", "-af", "volumedetect", "-f", "null", "-");
        return Double.parseDouble(out.replaceAll("(?s).*max_volume: (\\S+) dB.*", "$1"));
    }

    /** One line per stream of the kind ("v" or "a"), with the asked entries comma-separated. */
    public static List<String> streams(File file, String kind, String entries) throws Exception {
        String out = run("ffprobe", "-v", "error", "-select_streams", kind, "-show_entries",
                "stream=" + entries, "-of", "csv=p=0", file.getPath()).trim();
        return out.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(out.split("\\s*\n")));
    }

    /** Runs the main looper until the condition holds (work posted from other threads included). */
    public static void idleUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    private static File mkParent(File file) {
        file.getParentFile().mkdirs();
        return file;
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
        }
        return out.toString();
    }
}
