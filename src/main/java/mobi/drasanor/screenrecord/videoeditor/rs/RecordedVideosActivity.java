/*
 * Lists the video files in two folders under the public Movies directory: recorded videos in the
 * app folder and edited videos in a subfolder inside it. A flip tab picks the folder. A background
 * task scans it newest-first and posts a message to a main-looper handler, which binds a
 * two-column grid or shows an empty-state label. Each tap first stores the chosen file in
 * AppConstants.selected_video_path, and the preview, share, delete and editor paths all read that
 * shared field. onResume reloads the active tab and runs the ad consent flow, and going back may
 * show an interstitial before the screen finishes.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.jem.fliptabs.FlipTab;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import mobi.drasanor.screenrecord.videoeditor.rs.adapters.EditedVideosAdapter;
import mobi.drasanor.screenrecord.videoeditor.rs.adapters.RecordedVideosAdapter;
import mobi.drasanor.screenrecord.videoeditor.rs.classes.EditedVideosData;
import mobi.drasanor.screenrecord.videoeditor.rs.classes.RecordedVideosData;

public class RecordedVideosActivity extends AppCompatActivity {
    /**
     * Set in VideoEditorProcess from the WRITE_EXTERNAL_STORAGE check and read only right after
     * that, to decide whether to open the editor or request the permission.
     */
    boolean hasStoragePermission;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume opening the editor.
     */
    final int READ_WRITE_HOME = 1001;

    /**
     * Assigned this instance in SetView and never cleared in this class, so it refers to the most
     * recently created instance even after that instance finishes.
     */
    public static Activity recorded_videos_activity;

    RelativeLayout rel_ad_layout;
    AdRequest banner_adRequest;
    /**
     * Null until a load succeeds. It is set back to null on a load failure and as soon as the ad
     * is shown, so one loaded ad is displayed at most once.
     */
    InterstitialAd ad_mob_interstitial;
    AdRequest interstitial_adRequest;

    FlipTab flip_tabs;
    RecyclerView rv_recorded_videos, rv_edited_videos;
    TextView txt_no_data;
    RecordedVideosAdapter recorded_videos_adapter;
    EditedVideosAdapter edited_videos_adapter;
    /**
     * Each reload replaces these lists with fresh instances before the background task fills them.
     * The handler reads them only after the task posts its message.
     */
    ArrayList<RecordedVideosData> array_recorded_videos = new ArrayList<>();
    ArrayList<EditedVideosData> array_edited_videos = new ArrayList<>();

    /**
     * Resolved once in GetFoldersPath before any load. The edited folder sits inside the recorded
     * folder.
     */
    File edited_videos_folder_file, recorded_videos_folder_file;
    /**
     * True while the left (recorded) tab is active. onResume and DeleteVideoFile use it to decide
     * which folder to reload and which tab to reselect.
     */
    boolean is_recording_videos = true;

    LottieAnimationView lottie_anim_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception from setup is caught and not rethrown, so the activity stays open with
        // whatever views were set up before the failure.
        try {
            super.onCreate(savedInstanceState);
            // The enter transition is applied before the layout is inflated.
            AppConstants.overridePendingTransitionEnter(this);
            SetView();
        } catch (Exception e) {
            e.toString();
        }
    }

    private void SetView() {
        // No list is loaded here; the first load runs from onResume, which follows onCreate.
        setContentView(R.layout.activity_recored_videos);
        recorded_videos_activity = RecordedVideosActivity.this;
        EUGeneralHelper.is_show_open_ad = true;

        setUpActionBar();

        // Paths must exist before either load task runs, because both tasks read these File
        // fields.
        GetFoldersPath();

        flip_tabs = findViewById(R.id.videos_flip_tabs);

        lottie_anim_view = findViewById(R.id.lottie_animation_view);
        // Starting state: loader and empty label hidden, and only the recorded grid may become
        // visible until the user switches tabs.
        lottie_anim_view.setVisibility(View.GONE);

        txt_no_data = findViewById(R.id.videos_lbl_no_data);
        txt_no_data.setVisibility(View.GONE);

        rv_recorded_videos = findViewById(R.id.videos_rv_recorded);

        rv_edited_videos = findViewById(R.id.videos_rv_edited);
        rv_edited_videos.setVisibility(View.GONE);

        // The left tab maps to recorded videos and the right tab to edited videos. Each selection
        // updates is_recording_videos before loading, so a later onResume or delete reloads the
        // same tab.
        flip_tabs.setTabSelectedListener(new FlipTab.TabSelectedListener() {
            @Override
            public void onTabSelected(boolean isLeftTab, String tabTitle) {
                if (isLeftTab) {
                    is_recording_videos = true;
                    // A new list is started so the scan does not append to entries from the
                    // previous load.
                    array_recorded_videos = new ArrayList<>();
                    array_recorded_videos.clear();

                    GetRecordedVideosData();
                } else {
                    is_recording_videos = false;
                    array_edited_videos = new ArrayList<>();
                    array_edited_videos.clear();

                    GetEditedVideosData();
                }
            }

            @Override
            public void onTabReselected(boolean isLeftTab, String tabTitle) {
            }
        });
    }

    /**
     * Both paths are built from the public Movies directory, e.g. Movies/<APP_FOLDER_NAME> and
     * Movies/<APP_FOLDER_NAME>/<EDITED_VIDEO_FOLDER_NAME>. Because the edited folder is a child of
     * the recorded one, the recorded scan must skip directory entries.
     */
    private void GetFoldersPath() {
        String rec_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + AppConstants.APP_FOLDER_NAME;
        recorded_videos_folder_file = new File(rec_path);

        String edit_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.EDITED_VIDEO_FOLDER_NAME;
        edited_videos_folder_file = new File(edit_path);
    }

    // 0: recorded list loaded, 1: edited list loaded, 99: loading failed
    private Handler data_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so views are only touched here, never from the background
            // scan.
            switch (msg.what) {
                case 0:
                    // A non-empty result shows the recorded grid and hides the other views. A new
                    // GridLayoutManager and adapter are built on every load, so the grid always
                    // reflects the list that was just filled.
                    if (array_recorded_videos.size() > 0) {
                        txt_no_data.setVisibility(View.GONE);
                        rv_recorded_videos.setVisibility(View.VISIBLE);
                        rv_edited_videos.setVisibility(View.GONE);

                        GridLayoutManager recordedLayout = new GridLayoutManager(RecordedVideosActivity.this, 2);
                        rv_recorded_videos.setHasFixedSize(true);
                        rv_recorded_videos.setLayoutManager(recordedLayout);
                        // Each clickable region stores the tapped item's trimmed path in the
                        // shared field first, because ShowVideosScreen, the popup actions and the
                        // editor read AppConstants.selected_video_path rather than taking a
                        // parameter.
                        recorded_videos_adapter = new RecordedVideosAdapter(RecordedVideosActivity.this, array_recorded_videos) {
                            @Override
                            public void onVideosClickItem(int pos, View v) {
                                if (v.getId() == R.id.row_videos_rel_main) {
                                    AppConstants.selected_video_path = array_recorded_videos.get(pos).video_path.trim();
                                    ShowVideosScreen();
                                }
                                // Separate if statements rather than else-if; a view id can match
                                // at most one branch, so only one action runs per tap.
                                if (v.getId() == R.id.row_videos_rel_menu) {
                                    AppConstants.selected_video_path = array_recorded_videos.get(pos).video_path.trim();
                                    ShowPopUpMenu(v);
                                }
                                if (v.getId() == R.id.row_videos_rel_edit) {
                                    AppConstants.selected_video_path = array_recorded_videos.get(pos).video_path.trim();
                                    VideoEditorProcess();
                                }
                            }
                        };
                        rv_recorded_videos.setAdapter(recorded_videos_adapter);
                    } else {
                        // An empty scan, including a missing folder, lands here and shows the
                        // label with a tab-specific message.
                        rv_recorded_videos.setVisibility(View.GONE);
                        rv_edited_videos.setVisibility(View.GONE);

                        txt_no_data.setVisibility(View.VISIBLE);
                        txt_no_data.setText("No recorded videos available!");
                    }
                    // The loader is hidden on both the data and empty branches, ending the spinner
                    // that onPreExecute started.
                    HideLottieAnimView();
                    break;
                case 1:
                    // Mirrors case 0 for the edited list, using the right-hand grid and its own
                    // adapter.
                    if (array_edited_videos.size() > 0) {
                        txt_no_data.setVisibility(View.GONE);
                        rv_recorded_videos.setVisibility(View.GONE);
                        rv_edited_videos.setVisibility(View.VISIBLE);

                        rv_edited_videos.setHasFixedSize(true);
                        GridLayoutManager editedLayout = new GridLayoutManager(RecordedVideosActivity.this, 2);
                        rv_edited_videos.setHasFixedSize(true);
                        rv_edited_videos.setLayoutManager(editedLayout);
                        edited_videos_adapter = new EditedVideosAdapter(RecordedVideosActivity.this, array_edited_videos) {
                            @Override
                            public void onVideosClickItem(int pos, View v) {
                                if (v.getId() == R.id.row_videos_rel_main) {
                                    AppConstants.selected_video_path = array_edited_videos.get(pos).video_path.trim();
                                    ShowVideosScreen();
                                }
                                if (v.getId() == R.id.row_videos_rel_menu) {
                                    AppConstants.selected_video_path = array_edited_videos.get(pos).video_path.trim();
                                    ShowPopUpMenu(v);
                                }
                                if (v.getId() == R.id.row_videos_rel_edit) {
                                    AppConstants.selected_video_path = array_edited_videos.get(pos).video_path.trim();
                                    VideoEditorProcess();
                                }
                            }
                        };
                        rv_edited_videos.setAdapter(edited_videos_adapter);
                    } else {
                        rv_recorded_videos.setVisibility(View.GONE);
                        rv_edited_videos.setVisibility(View.GONE);

                        txt_no_data.setVisibility(View.VISIBLE);
                        txt_no_data.setText("No edited videos available!");
                    }
                    HideLottieAnimView();
                    break;
                // Failure path posted from either task's catch. No text is set here, so the label
                // keeps whatever text it last had.
                case 99:
                    txt_no_data.setVisibility(View.VISIBLE);
                    rv_recorded_videos.setVisibility(View.GONE);
                    rv_edited_videos.setVisibility(View.GONE);

                    HideLottieAnimView();
                    break;
            }
        }
    };

    /**
     * AppBgTask shows the loader in onPreExecute and does the scan in doInBackground. The result
     * comes back through data_handler, not through the empty onPostExecute. The outer catch hides
     * the loader if creating or starting the task throws.
     */
    private void GetRecordedVideosData() {
        try {
            AppBgTask task = new AppBgTask(RecordedVideosActivity.this) {
                @Override
                public void onPreExecute() {
                    ShowLottieAnimView();
                }

                @Override
                public void doInBackground() {
                    try {
                        // When the folder does not exist or is not a directory, nothing is added
                        // and message 0 is still sent, which shows the empty label.
                        if (recorded_videos_folder_file.isDirectory()) {
                            // listFiles returns null on an I/O error. Sorting null then throws,
                            // which the catch below turns into message 99.
                            File[] folder_file = recorded_videos_folder_file.listFiles();
                            // newest files first
                            Arrays.sort(folder_file, new Comparator<File>() {
                                @Override
                                public int compare(File o1, File o2) {
                                    if (o1.lastModified() > o2.lastModified()) {
                                        return -1;
                                    } else if (o1.lastModified() < o2.lastModified()) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });

                            // An empty folder skips the loop and still reports message 0 with an
                            // empty list.
                            if (folder_file.length != 0) {
                                for (int i = 0; i < folder_file.length; i++) {

                                    String video_path = folder_file[i].getAbsolutePath().trim();
                                    File video_file = new File(video_path);

                                    // Directory entries are skipped, such as the edited-videos
                                    // subfolder that lives inside this folder.
                                    if (!video_file.isDirectory()) {
                                        Uri path_uri = Uri.parse(video_path);
                                        // Duration comes from AppConstants.getDuration, given a
                                        // Uri parsed from the absolute path.
                                        long duration = AppConstants.getDuration(RecordedVideosActivity.this, path_uri);

                                        String video_name = folder_file[i].getName().trim();

                                        RecordedVideosData data_obj = new RecordedVideosData();
                                        // video_id is the index in the sorted array, counting
                                        // skipped directories. If index 1 is a folder, the stored
                                        // ids are 0, 2, 3 and so on.
                                        data_obj.video_id = i;
                                        data_obj.video_name = video_name;
                                        data_obj.video_path = video_path;
                                        // video_uri is parsed from the bare file name, while
                                        // video_path holds the absolute path that every click
                                        // handler uses.
                                        data_obj.video_uri = Uri.parse(video_name);
                                        data_obj.video_duration = duration;

                                        // Filled on the task's thread; the handler reads the list
                                        // only after the message below is posted.
                                        array_recorded_videos.add(data_obj);
                                    }
                                }
                            }
                        }
                        // Sent whether or not anything was found; the handler chooses between the
                        // grid and the empty label.
                        data_handler.sendMessage(data_handler.obtainMessage(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception during the scan, including the null listing above, reports
                        // failure to the handler.
                        data_handler.sendMessage(data_handler.obtainMessage(99));
                    }
                }

                @Override
                public void onPostExecute() {
                }
            };
            task.execute();
        } catch (Exception e) {
            e.toString();
            HideLottieAnimView();
        }
    }

    /**
     * Same flow as GetRecordedVideosData but for the edited folder, reporting through message 1.
     */
    private void GetEditedVideosData() {
        try {
            AppBgTask task = new AppBgTask(RecordedVideosActivity.this) {
                @Override
                public void onPreExecute() {
                    ShowLottieAnimView();
                }

                @Override
                public void doInBackground() {
                    try {
                        // A missing edited folder simply yields an empty list and message 1.
                        if (edited_videos_folder_file.isDirectory()) {
                            File[] folder_file = edited_videos_folder_file.listFiles();
                            // newest files first
                            Arrays.sort(folder_file, new Comparator<File>() {
                                @Override
                                public int compare(File o1, File o2) {
                                    if (o1.lastModified() > o2.lastModified()) {
                                        return -1;
                                    } else if (o1.lastModified() < o2.lastModified()) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });

                            if (folder_file.length != 0) {
                                // Unlike the recorded scan there is no directory check here, so
                                // every entry in the folder becomes an item.
                                for (int i = 0; i < folder_file.length; i++) {

                                    String video_path = folder_file[i].getAbsolutePath().trim();

                                    Uri path_uri = Uri.parse(video_path);
                                    long duration = AppConstants.getDuration(RecordedVideosActivity.this, path_uri);

                                    String video_name = folder_file[i].getName().trim();

                                    EditedVideosData data_obj = new EditedVideosData();
                                    // video_id is the index in the newest-first sorted listing.
                                    data_obj.video_id = i;
                                    data_obj.video_name = video_name;
                                    data_obj.video_path = video_path;
                                    data_obj.video_uri = Uri.parse(video_name);
                                    data_obj.video_duration = duration;

                                    array_edited_videos.add(data_obj);
                                }
                            }
                        }
                        // Posted even when the list is empty, so the handler can show the
                        // edited-specific empty message.
                        data_handler.sendMessage(data_handler.obtainMessage(1));
                    } catch (Exception e) {
                        e.printStackTrace();
                        data_handler.sendMessage(data_handler.obtainMessage(99));
                    }
                }

                @Override
                public void onPostExecute() {
                }
            };
            task.execute();
        } catch (Exception e) {
            e.toString();
            HideLottieAnimView();
        }
    }

    /**
     * All three actions act on the path the click handler stored just before this call. Returning
     * true marks an item as handled; any other id returns false.
     */
    private void ShowPopUpMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_video_item_view:
                        ShowVideosScreen();
                        return true;
                    case R.id.popup_video_item_share:
                        ShareProcess();
                        return true;
                    case R.id.popup_video_item_delete:
                        ConformDeleteDialog();
                        return true;
                }
                return false;
            }
        });
        // The menu is inflated after the listener is attached and before show, so every item is
        // routed through the switch above.
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_video_menu, popup.getMenu());
        popup.show();
    }

    /**
     * TedPermission first asks for READ_EXTERNAL_STORAGE and RECORD_AUDIO. On grant, the editor
     * opens at once if write access is held or AppConstants.isSdkHigherThan29() is true. Otherwise
     * write access is requested under READ_WRITE_HOME, and the flow continues in
     * onRequestPermissionsResult.
     */
    private void VideoEditorProcess() {
        TedPermission.with(RecordedVideosActivity.this)
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Log.e("Permission:", "Permission Granted!");
                        // is_ad_closed is reset to false whether permission is granted or denied.
                        EUGeneralHelper.is_ad_closed = false;

                        hasStoragePermission = ContextCompat.checkSelfPermission(RecordedVideosActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        if (hasStoragePermission || AppConstants.isSdkHigherThan29()) {
                            VideoEffectsScreen();
                        } else {
                            ActivityCompat.requestPermissions(RecordedVideosActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, READ_WRITE_HOME);
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        EUGeneralHelper.is_ad_closed = false;
                    }
                }).check();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the live permission state rather than grantResults. A denial, or any other
        // request code, does nothing.
        switch (requestCode) {
            case READ_WRITE_HOME:
                if (ContextCompat.checkSelfPermission(RecordedVideosActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    VideoEffectsScreen();
                }
                break;
        }
    }

    private void VideoEffectsScreen() {
        // The intent carries no extras; the chosen video is held only in
        // AppConstants.selected_video_path at this point.
        Intent intent = new Intent(RecordedVideosActivity.this, EditorToolsActivity.class);
        startActivity(intent);
    }

    private void ShowVideosScreen() {
        Intent intent = new Intent(RecordedVideosActivity.this, VideoPreviewActivity.class);
        // Unlike the editor launch, the preview gets the path as an extra under KEY_VIDEO_PATH.
        intent.putExtra(AppConstants.KEY_VIDEO_PATH, AppConstants.selected_video_path);
        startActivity(intent);
    }

    private void ConformDeleteDialog() {
        // Reuses the dialog_rate layout and overwrites its button, header and message texts to
        // turn it into a delete confirmation.
        final Dialog conform_dialog = new Dialog(RecordedVideosActivity.this, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_rate);

        ((Button) conform_dialog.findViewById(R.id.dialog_conform_btn_yes)).setText("Delete");
        ((Button) conform_dialog.findViewById(R.id.dialog_conform_btn_no)).setText("Cancel");
        ((TextView) conform_dialog.findViewById(R.id.dialog_conform_txt_header)).setText("Delete");
        ((TextView) conform_dialog.findViewById(R.id.dialog_conform_txt_message)).setText("Are you sure you want to delete this video?");

        conform_dialog.findViewById(R.id.dialog_conform_btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Deletes the shared selected path, which the popup's click handler set before
                    // the menu was shown.
                    DeleteVideoFile(AppConstants.selected_video_path);
                    EUGeneralHelper.is_show_open_ad = true;
                } catch (ActivityNotFoundException ignored) {
                    ignored.printStackTrace();
                }
                // Dismissal follows the try block, so it runs after a normal delete and after a
                // caught ActivityNotFoundException.
                conform_dialog.dismiss();
            }
        });

        conform_dialog.findViewById(R.id.dialog_conform_btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conform_dialog.dismiss();
            }
        });

        conform_dialog.show();
    }

    private void ShareProcess() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Video Maker");
        shareIntent.setType("video/*");
        // FileProvider.getUriForFile needs a provider declared with the authority
        // "<package>.fileprovider" whose paths cover this file; otherwise it throws
        // IllegalArgumentException.
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(RecordedVideosActivity.this, getApplicationContext().getPackageName() + ".fileprovider",
                        new File((AppConstants.selected_video_path))));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(shareIntent, "Where to Share?"));
    }

    /**
     * Deletes the file, then removes the MediaStore video row whose DATA column equals the same
     * path. The active tab is then reloaded whether or not the file existed, and the result of
     * delete is not checked.
     */
    public void DeleteVideoFile(String video_file_path) {
        File file = new File(video_file_path);
        if (file.exists()) {
            file.delete();

            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // The DATA constant is the shared media-column name, so using the Images class
            // constant against the Video table matches the same column.
            getContentResolver().delete(uri, MediaStore.Images.Media.DATA + "=?", new String[]{video_file_path});
        }

        // The reload goes to whichever tab was showing, so the deleted entry drops out of that
        // grid.
        if (is_recording_videos) {
            array_recorded_videos = new ArrayList<>();
            array_recorded_videos.clear();
            GetRecordedVideosData();

            flip_tabs.selectLeftTab(true);
        } else {
            array_edited_videos = new ArrayList<>();
            array_edited_videos.clear();
            GetEditedVideosData();

            flip_tabs.selectRightTab(true);
        }
    }

    /**
     * Null guard covers calls that might run before SetView has looked the view up.
     */
    private void ShowLottieAnimView() {
        if (lottie_anim_view != null) {
            lottie_anim_view.setVisibility(View.VISIBLE);
        }
    }

    private void HideLottieAnimView() {
        if (lottie_anim_view != null) {
            lottie_anim_view.setVisibility(View.GONE);
        }
    }

    /**
     * The custom title TextView replaces the toolbar's built-in title, which is hidden below. The
     * up arrow is routed to onBackPressed in onOptionsItemSelected.
     */
    private void setUpActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.lbl_header_recorded_videos));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow goes through onBackPressed, so it follows the same ad-then-finish path as
        // the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the active tab every time the screen returns, e.g. after a video was edited or
     * deleted elsewhere, then runs the ad decision. Exceptions are caught and not rethrown.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if (is_recording_videos) {
                array_recorded_videos = new ArrayList<>();
                array_recorded_videos.clear();
                GetRecordedVideosData();

                flip_tabs.selectLeftTab(true);
            } else {
                array_edited_videos = new ArrayList<>();
                array_edited_videos.clear();
                GetEditedVideosData();

                flip_tabs.selectRightTab(true);
            }

            AdMobConsent();
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * With REMOVE_ADS true, or when offline, the ad area is hidden. A non-EEA user, or an EEA user
     * with consent already set, goes on to AdsProcess. An EEA user without consent, e.g. EEA_USER
     * true and ADS_CONSENT_SET false, is sent to DoConsentProcess and no ad loads in this call.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
            if (!EUGeneralClass.isOnline(RecordedVideosActivity.this)) {
                HideViews();
            } else {
                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        AdsProcess();
                    } else {
                        EUGeneralClass.DoConsentProcess(RecordedVideosActivity.this, RecordedVideosActivity.this);
                    }
                } else {
                    AdsProcess();
                }
            }
        } else {
            HideViews();
        }
    }

    private void AdsProcess() {
        // Ads load only when GOOGLE_PLAY_STORE_USER_ONLY is true; otherwise the ad area stays
        // hidden.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }

    private void HideViews() {
        // The layout is looked up again here because this can run before LoadAdMobBannerAd has
        // assigned the field.
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // The "npa" extras bundle is always built but attached to the request only when
        // SHOW_NON_PERSONALIZE_ADS is stored as true.
        extras.putString("npa", "1");
        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);

        AdView adView = new AdView(this);
        // The ad size must be set before loadAd; it comes from getAdSize.
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        adView.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(adView);
    }

    /**
     * Returns an anchored adaptive banner size for the current orientation at the full screen
     * width in dp. On API 30 and up the width is screenWidthDp. Older versions divide pixels by
     * density, e.g. 1080 px / 2.75 = 392.7, truncated to 392 dp.
     */
    private AdSize getAdSize() {
        int adWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Configuration configuration = getResources().getConfiguration();
            adWidth = configuration.screenWidthDp;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            adWidth = (int) (widthPixels / density);
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(RecordedVideosActivity.this, adWidth);
    }

    /**
     * Loads asynchronously with the same personalization rule as the banner. The field is filled
     * on success and nulled on failure, and ShowAdMobInterstitialAd falls back to BackScreen while
     * it is null.
     */
    private void LoadAdMobInterstitialAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }

            InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    ad_mob_interstitial = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    ad_mob_interstitial = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // BackScreen finishes the activity, after the ad when one shows.
        // An interstitial is tried only for GOOGLE_PLAY_STORE_USER_ONLY users who have not set
        // REMOVE_ADS; everyone else goes straight to BackScreen.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
                ShowAdMobInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }

    private void ShowAdMobInterstitialAd() {
        // The ad is shown only when one is loaded and the app process is at least STARTED.
        // Otherwise BackScreen runs at once, so back never waits on an ad.
        if (ad_mob_interstitial != null) {
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }

    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // The callback finishes the screen when the ad is dismissed and nulls the field as
            // soon as it shows; a show failure leaves the field unchanged.
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that cannot be shown does not hold the user here.
                    BackScreen();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    BackScreen();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    ad_mob_interstitial = null;
                }
            });
        }
        ad_mob_interstitial.show(RecordedVideosActivity.this);
        // is_show_open_ad is set to false while the interstitial is up; BackScreen sets it to true
        // again after dismissal.
        EUGeneralHelper.is_show_open_ad = false;
    }

    private void BackScreen() {
        // is_show_open_ad is set to true before finishing, and the exit transition is applied
        // right after finish.
        EUGeneralHelper.is_show_open_ad = true;
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }
}
