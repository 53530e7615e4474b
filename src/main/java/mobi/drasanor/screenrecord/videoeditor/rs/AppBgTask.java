/*
 * Runs work in three steps: onPreExecute runs inside the constructor on the creating thread,
 * doInBackground runs on a fresh Thread for each execute call, and onPostExecute then runs on the
 * held Activity's UI thread.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;

public abstract class AppBgTask {

    private Activity mActivity;

    public AppBgTask(Activity mActivity) {
        this.mActivity = mActivity;
        onPreExecute();
    }

    public void execute() {
        startBackground();
    }

    private void startBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                // Posted only after doInBackground returns normally.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }).start();
    }

    public abstract void onPreExecute();
    public abstract void doInBackground();
    public abstract void onPostExecute();
}
