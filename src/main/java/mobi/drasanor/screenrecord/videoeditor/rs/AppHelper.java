/*
 * Holds the capture flag shared between ProjectionActivity and the floating widget service: it is
 * set once the screenshot permission is granted, so the service knows a capture was asked for.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

public class AppHelper {

    public static boolean is_capture_flag = false;
}
