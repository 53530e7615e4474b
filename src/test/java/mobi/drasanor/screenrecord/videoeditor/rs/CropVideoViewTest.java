package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.drasanor.screenrecord.videoeditor.rs.cropview.window.CropVideoView;

/** The crop window's rules: moves and resizes in video pixels, keeps its ratio, stays inside. */
@RunWith(RobolectricTestRunner.class)
public class CropVideoViewTest {

    /** A crop view for a video of the given size and rotation, laid out at 672x512 view pixels. */
    private static CropVideoView view(int width, int height, int rotation) {
        CropVideoView view = new CropVideoView(RuntimeEnvironment.getApplication());
        view.initBounds(width, height, rotation);
        view.measure(View.MeasureSpec.makeMeasureSpec(672, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 672, 512);
        return view;
    }

    /** Drags between two points in video pixels (the long side is 320 here) where the view shows them. */
    private static void drag(CropVideoView view, float x0, float y0, float x1, float y1) {
        View video = view.getChildAt(0);
        float scale = Math.max(video.getWidth(), video.getHeight()) / 320f;
        VideoCropTest.drag(view, video.getLeft() + x0 * scale, video.getTop() + y0 * scale,
                video.getLeft() + x1 * scale, video.getTop() + y1 * scale);
    }

    // Guards moving: view pixels map to video pixels and the window never leaves the video.
    @Test
    public void moveMapsToVideoPixelsAndStaysInside() {
        CropVideoView view = view(320, 240, 0);
        assertEquals(2 * 320, view.getChildAt(0).getWidth());
        assertEquals(2 * 240, view.getChildAt(0).getHeight());
        view.setFixedAspectRatio(true);
        view.setAspectRatio(1, 1);
        drag(view, 160, 120, 150, 130);
        assertEquals(new Rect(30, 0, 270, 240), view.getCropRect());
        drag(view, 150, 120, -200, 500);
        assertEquals(new Rect(0, 0, 240, 240), view.getCropRect());

        view.setAspectRatio(16, 9);
        drag(view, 100, 120, 100, 200);
        assertEquals(new Rect(0, 60, 320, 240), view.getCropRect());
        drag(view, 100, 150, 500, -300);
        assertEquals(new Rect(0, 0, 320, 180), view.getCropRect());
    }

    // Guards resizing with a fixed ratio: corners and edges keep it, and the video's edges stop it.
    @Test
    public void fixedRatioResizeKeepsRatioAndStaysInside() {
        CropVideoView view = view(320, 240, 0);
        view.setFixedAspectRatio(true);
        view.setAspectRatio(1, 1);
        drag(view, 40, 0, 60, 10);
        assertEquals(new Rect(60, 20, 280, 240), view.getCropRect());
        drag(view, 60, 20, -100, -100);
        assertEquals(new Rect(40, 0, 280, 240), view.getCropRect());
        drag(view, 280, 120, 260, 120);
        assertEquals(new Rect(40, 10, 260, 230), view.getCropRect());

        view.setAspectRatio(16, 9);
        drag(view, 320, 210, 160, 210);
        assertEquals(new Rect(0, 30, 160, 120), view.getCropRect());
        drag(view, 80, 120, 80, 400);
        assertEquals(new Rect(0, 30, 320, 210), view.getCropRect());
    }

    // Guards free resizing: only the dragged sides move, never past the video nor past each other.
    @Test
    public void freeResizeMovesOnlyDraggedSidesInsideTheVideo() {
        CropVideoView view = view(320, 240, 0);
        drag(view, 0, 120, 100, 120);
        assertEquals(new Rect(100, 0, 320, 240), view.getCropRect());
        drag(view, 210, 240, 210, 180);
        assertEquals(new Rect(100, 0, 320, 180), view.getCropRect());
        drag(view, 320, 180, 400, 300);
        assertEquals(new Rect(100, 0, 320, 240), view.getCropRect());
        drag(view, 100, 120, 400, 120);
        Rect window = view.getCropRect();
        assertEquals(320, window.right);
        assertTrue(window.toString(), window.left > 100 && window.width() > 0);
    }

    // Guards rotation: a 90/270 video is cropped upright (sides swapped), a 180 one is not.
    @Test
    public void rotationSwapsTheFrameSides() {
        assertEquals(new Rect(0, 0, 320, 240), view(320, 240, 180).getCropRect());
        assertEquals(new Rect(0, 0, 240, 320), view(320, 240, 270).getCropRect());
        CropVideoView view = view(320, 240, 90);
        assertEquals(new Rect(0, 0, 240, 320), view.getCropRect());
        assertTrue(view.getChildAt(0).getHeight() > view.getChildAt(0).getWidth());
        view.setFixedAspectRatio(true);
        view.setAspectRatio(1, 1);
        assertEquals(new Rect(0, 40, 240, 280), view.getCropRect());
        drag(view, 120, 160, 120, 180);
        assertEquals(new Rect(0, 60, 240, 300), view.getCropRect());
    }
}
