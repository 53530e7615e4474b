/*
 * Playback state of the slice editors: the video file, the selected start and stop times and the
 * current play position, all in milliseconds. The selected length is stop minus start.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.classes;

public class VideoPlayerState {

    private String file_name;
    private int start = 0;
    private int stop = 0;
    private int current_time = 0;

    public void setFilename(String file_name) {
        this.file_name = file_name;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public int getCurrentTime() {
        return current_time;
    }

    public int getDuration() {
        return stop - start;
    }
}
