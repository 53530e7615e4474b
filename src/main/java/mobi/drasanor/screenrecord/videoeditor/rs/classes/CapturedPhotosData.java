/*
 * One entry of the captured photos list: file name, absolute path and the capture date text
 * derived from the name.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.classes;

public class CapturedPhotosData {

    public String photo_name;
    public String photo_path;
    public String date_time;
}
