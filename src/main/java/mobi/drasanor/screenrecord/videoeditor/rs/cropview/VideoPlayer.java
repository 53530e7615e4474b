/*
 * Wraps one ExoPlayer for the crop screen. initMediaSource loads a local video file and prepares
 * it paused. The listener hears onFirstTimeUpdate once, the first time the player is READY (the
 * duration is then known), and onProgressUpdate every POLL_INTERVAL_MS from the main looper while
 * playback is requested, plus once more when it stops at the end. isPlaying reports whether
 * playback is requested (play(true) until play(false) or release), so a toggle works while the
 * player is still buffering or has reached the end.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.cropview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import java.io.File;

public class VideoPlayer {

    public interface OnProgressUpdateListener {
        void onFirstTimeUpdate(long duration, long currentPosition);

        void onProgressUpdate(long currentPosition, long duration, long bufferedPosition);
    }

    private static final long POLL_INTERVAL_MS = 50;

    private final ExoPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnProgressUpdateListener listener;
    private boolean first_time_sent = false;

    private final Runnable progress_runnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onProgressUpdate(player.getCurrentPosition(), player.getDuration(), player.getBufferedPosition());
            }
            // The listener may have paused the player; polling goes on only while play is still
            // requested and the end has not been reached.
            if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED) {
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    public VideoPlayer(Context context) {
        player = new ExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY && !first_time_sent && listener != null) {
                    first_time_sent = true;
                    listener.onFirstTimeUpdate(player.getDuration(), player.getCurrentPosition());
                } else if (playbackState == Player.STATE_ENDED) {
                    // One last update at the end position, which the poll may have missed.
                    handler.removeCallbacks(progress_runnable);
                    handler.post(progress_runnable);
                }
            }
        });
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Loads the video file at the given path and prepares it without starting playback.
     */
    public void initMediaSource(Context context, String path) {
        MediaSource media_source = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context))
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(new File(path))));
        player.setMediaSource(media_source);
        player.setPlayWhenReady(false);
        player.prepare();
    }

    public void setUpdateListener(OnProgressUpdateListener listener) {
        this.listener = listener;
    }

    public void play(boolean play) {
        player.setPlayWhenReady(play);
        handler.removeCallbacks(progress_runnable);
        if (play) {
            handler.post(progress_runnable);
        }
    }

    public void seekTo(long position) {
        player.seekTo(position);
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public void release() {
        handler.removeCallbacks(progress_runnable);
        player.setPlayWhenReady(false);
        player.release();
    }
}
