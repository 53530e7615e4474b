/*
 * Covers the captured-photos list and the photo screen opened from it. Each test writes real PNGs
 * into the screenshot folder under DCIM, opens the list through VideosListTest's helpers, and
 * checks order, dates, share Intents and deletion. Only files whose names are digits are listed,
 * with the date taken from the name, newest first. Glide is torn down after each test so its state
 * does not carry into the next one.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Job 7: the captured photos list and the photo screen, as the launcher reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder the list reads: the app folder, then the screenshot folder, under the public DCIM
     * folder.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.SCREENSHOT_FOLDER_NAME);

    @Before
    public void setUp() throws Exception {
        // Sets up the device storage the same way the video list tests do.
        VideosListTest.deviceStorage();
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** A real 40x30 PNG with the given name and modification time. */
    private File png(String name, long modified) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returns true only when the PNG was written; the 40x30 size is checked again
            // when the photo screen shows it.
            assertTrue(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private CapturedPhotosActivity openList() throws Exception {
        CapturedPhotosActivity list = Robolectric.buildActivity(CapturedPhotosActivity.class, new Intent(app, CapturedPhotosActivity.class)).setup().get();
        VideosListTest.loaded(list);
        return list;
    }

    private static String date(long millis) {
        // Same pattern the rows are expected to show: month, day, 12-hour time and the AM/PM
        // marker, in the default locale and time zone.
        return new SimpleDateFormat("MMM dd, hh:mm aaa").format(new Date(millis));
    }

    private static int count(CapturedPhotosActivity list) {
        return ((RecyclerView) list.findViewById(R.id.photos_rv_data)).getAdapter().getItemCount();
    }

    // Job 7: newest first with the date from the name, a non-digit name skipped; view shows the photo, which shares and deletes there.
    @Test
    public void listsByNameDateNewestFirstAndPhotoScreenShowsSharesDeletes() throws Exception {
        long now = System.currentTimeMillis();
        png("1600000000000.png", now - 60000);
        File newer = png("1700000000000.png", now - 30000);
        // Newest by modification time, but its name is not digits, so it is skipped and only 2
        // rows remain.
        png("shot.png", now);

        CapturedPhotosActivity list = openList();
        assertEquals(2, count(list));
        View first = VideosListTest.row(list, R.id.photos_rv_data, 0);
        // The row's date comes from the millisecond value in the file name, not from the file's
        // modification time.
        assertEquals(date(1700000000000L), VideosListTest.text(first, R.id.row_photos_txt_date_time));
        assertEquals(date(1600000000000L), VideosListTest.text(VideosListTest.row(list, R.id.photos_rv_data, 1), R.id.row_photos_txt_date_time));
        assertEquals(View.GONE, list.findViewById(R.id.photos_lbl_no_data).getVisibility());

        first.findViewById(R.id.row_photos_rel_main).performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowPhotoActivity.class.getName(), view.getComponent().getClassName());
        ShowPhotoActivity photo = Robolectric.buildActivity(ShowPhotoActivity.class, view).setup().get();
        ImageView image = photo.findViewById(R.id.show_photo_img_image);
        TestMedia.idleUntil(() -> image.getDrawable() != null, 10000);
        Drawable shown = image.getDrawable();
        // Checks the shown image keeps 40:30 proportions by cross-multiplying, whatever size the
        // drawable was scaled to.
        assertEquals(40 * shown.getIntrinsicHeight(), 30 * shown.getIntrinsicWidth());

        photo.findViewById(R.id.show_photo_rel_share).performClick();
        Intent send = VideosListTest.shared(photo);
        // The shared stream is the newest photo, passed as a FileProvider content Uri with read
        // permission granted.
        assertEquals(uri(newer), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        photo.findViewById(R.id.show_photo_rel_delete).performClick();
        // Accepts the delete confirmation dialog.
        VideosListTest.confirm(true);
        assertFalse(newer.exists());
        assertTrue(photo.isFinishing());
    }

    // The row menu: view, share through the FileProvider, delete until the folder is empty and the label shows;
    // a capture taken then is listed on the next resume.
    @Test
    public void rowMenuViewsSharesAndDeletesDownToTheEmptyLabelThenListsANewCapture() throws Exception {
        long now = System.currentTimeMillis();
        File older = png("1600000000000.png", now - 60000);
        File newer = png("1700000000000.png", now);
        // The controller is kept so the screen can be paused and resumed at the end.
        ActivityController<CapturedPhotosActivity> screen = Robolectric.buildActivity(CapturedPhotosActivity.class, new Intent(app, CapturedPhotosActivity.class)).setup();
        CapturedPhotosActivity list = screen.get();
        VideosListTest.loaded(list);

        VideosListTest.menu(list, R.id.photos_rv_data, R.id.row_photos_rel_menu, R.id.popup_image_item_view);
        assertEquals(ShowPhotoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Viewing from the menu records the row's file in this static field; row 0 is the newest
        // photo.
        assertEquals(newer.getAbsolutePath(), AppConstants.selected_photo_path);

        VideosListTest.menu(list, R.id.photos_rv_data, R.id.row_photos_rel_menu, R.id.popup_image_item_share);
        Intent send = VideosListTest.shared(list);
        assertEquals("image/*", send.getType());
        assertEquals(uri(newer), send.getParcelableExtra(Intent.EXTRA_STREAM));

        VideosListTest.menu(list, R.id.photos_rv_data, R.id.row_photos_rel_menu, R.id.popup_image_item_delete);
        VideosListTest.confirm(true);
        assertFalse(newer.exists());
        // The list reloads after each delete, so this waits for it again.
        VideosListTest.loaded(list);
        assertEquals(1, count(list));
        assertEquals(date(1600000000000L), VideosListTest.text(VideosListTest.row(list, R.id.photos_rv_data, 0), R.id.row_photos_txt_date_time));

        VideosListTest.menu(list, R.id.photos_rv_data, R.id.row_photos_rel_menu, R.id.popup_image_item_delete);
        VideosListTest.confirm(true);
        assertFalse(older.exists());
        VideosListTest.loaded(list);
        assertEquals(View.VISIBLE, list.findViewById(R.id.photos_lbl_no_data).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.photos_rv_data).getVisibility());

        // A name made of the current milliseconds passes the digits-only filter.
        png(System.currentTimeMillis() + ".png", now);
        // Pausing and resuming must reload the folder and list the new capture.
        screen.pause().resume();
        VideosListTest.loaded(list);
        assertEquals(1, count(list));
        assertEquals(View.GONE, list.findViewById(R.id.photos_lbl_no_data).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.photos_rv_data).getVisibility());
    }

    private Uri uri(File file) {
        return Uri.parse("content://" + app.getPackageName() + ".fileprovider/dcim/" + AppConstants.APP_FOLDER_NAME + "/"
                + AppConstants.SCREENSHOT_FOLDER_NAME + "/" + file.getName());
    }
}
