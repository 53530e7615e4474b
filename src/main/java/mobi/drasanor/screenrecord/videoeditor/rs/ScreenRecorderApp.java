/*
 * The application: initialises FastSave once at process start, before any activity or the
 * floating widget service reads its flags.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Application;

import com.appizona.yehiahd.fastsave.FastSave;

public class ScreenRecorderApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FastSave.init(getApplicationContext());
    }
}
