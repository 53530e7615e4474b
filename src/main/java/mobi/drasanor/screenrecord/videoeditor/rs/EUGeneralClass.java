/*
 * Network check, error toast and the ad consent question shared by the screens. The consent
 * dialog asks a user in the EEA whether ads may be personalised; the answer is stored in FastSave
 * under ADS_CONSENT_SET and SHOW_NON_PERSONALIZE_ADS, which the screens read before loading ads.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.appizona.yehiahd.fastsave.FastSave;

public class EUGeneralClass {

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void ShowErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a dialog that can't be dismissed without a choice. Either button marks the consent as
     * set; the second one also asks for non-personalised ads.
     */
    public static void DoConsentProcess(Context context, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(context.getString(R.string.lbl_consent_title));
        builder.setMessage(context.getString(R.string.lbl_consent_message));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.lbl_consent_personalized), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FastSave.getInstance().saveBoolean("ADS_CONSENT_SET", true);
                FastSave.getInstance().saveBoolean("SHOW_NON_PERSONALIZE_ADS", false);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(R.string.lbl_consent_non_personalized), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FastSave.getInstance().saveBoolean("ADS_CONSENT_SET", true);
                FastSave.getInstance().saveBoolean("SHOW_NON_PERSONALIZE_ADS", true);
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
