/*
 * One entry of the recorded videos list: index in the folder listing, file name, absolute path,
 * a Uri made from the name and the duration in milliseconds.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.classes;

import android.net.Uri;

public class RecordedVideosData {

    public int video_id;
    public String video_name;
    public String video_path;
    public Uri video_uri;
    public long video_duration;
}
