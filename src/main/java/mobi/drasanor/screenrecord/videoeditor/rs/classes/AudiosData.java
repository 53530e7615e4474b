/*
 * One MP3 of the audio picker: its media store id, title, file path and duration in milliseconds.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.classes;

public class AudiosData {

    public long audio_id;
    public String audio_title;
    public String audio_path;
    public int audio_duration;
}
