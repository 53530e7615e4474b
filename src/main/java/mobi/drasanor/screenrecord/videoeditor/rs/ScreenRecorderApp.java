/*
 * The application: initialises FastSave once at process start, before any activity or the
 * floating widget service reads its flags, and stores the two flags that the ad screens read:
 * GOOGLE_PLAY_STORE_USER_ONLY (installed by Google Play) and EEA_USER (the SIM's country, else the
 * locale's, is in the European Economic Area).
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.appizona.yehiahd.fastsave.FastSave;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ScreenRecorderApp extends Application {

    // The EU countries, Iceland, Liechtenstein and Norway, as ISO 3166 codes.
    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    @Override
    public void onCreate() {
        super.onCreate();
        FastSave.init(getApplicationContext());

        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        FastSave.getInstance().saveBoolean("GOOGLE_PLAY_STORE_USER_ONLY", "com.android.vending".equals(installer));

        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        FastSave.getInstance().saveBoolean("EEA_USER", EEA_COUNTRIES.contains(country.toUpperCase(Locale.US)));
    }
}
