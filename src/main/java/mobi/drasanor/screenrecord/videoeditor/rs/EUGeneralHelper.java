/*
 * Ad flags shared by the screens and the ad unit ids they load. The ids are the publicly
 * documented test units, so no real ad account is involved.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

public class EUGeneralHelper {

    /**
     * Set when a screen is left normally and cleared right after an interstitial is shown.
     */
    public static boolean is_show_open_ad = false;
    /**
     * Cleared when the permission flow of the videos list returns.
     */
    public static boolean is_ad_closed = false;

    public static String ad_mob_banner_ad_id = "ca-app-pub-3940256099942544/6300978111";
    public static String ad_mob_interstitial_ad_id = "ca-app-pub-3940256099942544/1033173712";
}
