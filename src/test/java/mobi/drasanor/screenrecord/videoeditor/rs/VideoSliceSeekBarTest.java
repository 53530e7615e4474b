/*
 * Checks a two-thumb range bar laid out at a fixed 400 by 100 pixels, driving it with synthetic
 * touch gestures and direct progress setters. The listener appends {left, right, selected thumb}
 * to a shared list, and assertReported checks only the newest entry. Drawing is checked by handing
 * the view a recording Canvas that keeps the horizontal centres of circles and rectangles instead
 * of painting them.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mobi.drasanor.screenrecord.videoeditor.rs.customviews.VideoSliceSeekBar;

/** The two-thumb range bar the fast forward and slow motion screens cut with. */
@RunWith(RobolectricTestRunner.class)
public class VideoSliceSeekBarTest {

    /**
     * Touch positions are derived from this width. For example, a drag to WIDTH / 2 is expected to
     * land at 1500 of a 3000 maximum.
     */
    private static final int WIDTH = 400;

    /** Presses at fromX, moves to toX and lets go, as a finger does; returns whether the press was taken. */
    static boolean drag(View bar, float fromX, float toX) {
        // All three events share the down time t, so the view treats them as one gesture, with
        // event times 10 ms apart.
        long t = SystemClock.uptimeMillis();
        // Touching at the vertical middle leaves x alone to decide which thumb, if any, is hit.
        float y = bar.getHeight() / 2f;
        boolean taken = bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Move and up are sent only when the down was consumed, as dispatch would end a declined
        // gesture. The return value lets tests prove that ignored presses move nothing.
        if (taken) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        }
        return taken;
    }

    private static VideoSliceSeekBar bar(int max, List<int[]> reports) {
        VideoSliceSeekBar bar = new VideoSliceSeekBar(RuntimeEnvironment.getApplication(), null);
        // Measuring and laying out first gives the bar a real width to map pixels to progress.
        // Without it, touches and drawing would work on a zero-width view.
        bar.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, WIDTH, 100);
        // The lambda also records the thumb selected at report time, so a test can tell a drag's
        // report from one caused by a setter.
        bar.setSeekBarChangeListener((left, right) -> reports.add(new int[]{left, right, bar.getSelectedThumb()}));
        // After these three calls the newest report is (0, 3000, 0), the starting state the first
        // test checks.
        bar.setMaxValue(max);
        bar.setLeftProgress(0);
        bar.setRightProgress(max);
        return bar;
    }

    private static void assertReported(List<int[]> reports, int left, int right, int thumb) {
        int[] last = reports.get(reports.size() - 1);
        // The tolerance of 1 absorbs rounding when pixel positions are turned into progress
        // values.
        assertEquals(left, last[0], 1);
        assertEquals(right, last[1], 1);
        assertEquals(thumb, last[2]);
    }

    @Test
    public void thumbsStayInOrderWithinLimitsAndReportEveryChange() {
        // Guards: code and drags both report; thumbs never cross or leave 0..max; overlap stays movable; blocked/far presses ignored.
        List<int[]> reports = new ArrayList<>();
        VideoSliceSeekBar bar = bar(3000, reports);
        // A setter report carries thumb 0, since no thumb is held.
        assertReported(reports, 0, 3000, 0);

        // 5000 is expected to clamp to 3000, and a left value of 4000 to stop at the right thumb,
        // leaving both thumbs overlapped at the end.
        bar.setRightProgress(5000);
        bar.setLeftProgress(4000);
        assertEquals(3000, bar.getRightProgress());
        assertReported(reports, 3000, 3000, 0);

        // With both thumbs at the right edge, a press there is expected to grab the left thumb
        // (1), so overlapped thumbs can still be pulled apart. Selection goes back to 0 after
        // release.
        assertTrue(drag(bar, WIDTH, WIDTH / 2f));
        assertReported(reports, 1500, 3000, 1);
        assertEquals(0, bar.getSelectedThumb());

        // A press at the right edge now takes the right thumb (2), and dragging past the edge
        // keeps it at 3000.
        assertTrue(drag(bar, WIDTH, WIDTH * 2f));
        assertReported(reports, 1500, 3000, 2);
        assertTrue(drag(bar, WIDTH, WIDTH / 2f + 40));
        int right = bar.getRightProgress();
        assertTrue(right > 1500 && right < 3000);
        assertReported(reports, 1500, right, 2);

        // Pressing on the left thumb at mid-bar and dragging right stops it at the right thumb's
        // value, so the thumbs never cross.
        assertTrue(drag(bar, WIDTH / 2f, WIDTH));
        assertReported(reports, right, right, 1);
        // Dragging the left thumb to -100 clamps it at 0.
        assertTrue(drag(bar, WIDTH / 2f + 40, -100));
        assertReported(reports, 0, right, 1);

        // Kept so the last assertions can show that the refused presses added no report.
        int count = reports.size();
        // WIDTH - 1 is expected to be far from both thumbs, so the press is refused.
        assertFalse(drag(bar, WIDTH - 1, WIDTH / 2f));
        bar.setSliceBlocked(true);
        // Once blocked, even a press on the left thumb at x = 0 is refused.
        assertFalse(drag(bar, 0, WIDTH));
        assertEquals(count, reports.size());
        assertEquals(0, bar.getLeftProgress());
    }

    @Test
    public void drawsBothThumbsAndThePlayMarkerOnlyWhilePlaying() {
        // Guards: the thumbs are drawn at their progress and the play marker appears and goes with playback.
        VideoSliceSeekBar bar = bar(3000, new ArrayList<>());
        bar.setLeftProgress(750);
        bar.setRightProgress(2250);
        // The radius comes from a separate draw pass. usable is the span between the centres of a
        // thumb at 0 and at max.
        float r = thumbRadius(bar);
        float usable = WIDTH - 2 * r;

        // 750 of 3000 is a quarter, so the left centre is expected at r + usable / 4, and 2250 at
        // r + usable * 3 / 4.
        Recorder canvas = Recorder.draw(bar);
        assertEquals(2, canvas.circleCenters.size());
        assertEquals(r + usable / 4, canvas.circleCenters.get(0), 0.5f);
        assertEquals(r + usable * 3 / 4, canvas.circleCenters.get(1), 0.5f);
        assertEquals(2, canvas.rectCenters.size());

        // 1500 of 3000 adds a third rectangle centred at r + usable / 2.
        bar.videoPlayingProgress(1500);
        canvas = Recorder.draw(bar);
        assertEquals(3, canvas.rectCenters.size());
        assertEquals(r + usable / 2, canvas.rectCenters.get(2), 0.5f);

        bar.removeVideoStatusThumb();
        assertEquals(2, Recorder.draw(bar).rectCenters.size());
    }

    /** The thumb radius: the largest circle the bar draws. */
    private static float thumbRadius(VideoSliceSeekBar bar) {
        // A fresh Recorder is used so these centres don't mix with the ones collected later.
        return new Recorder().drawOf(bar).largestRadius;
    }

    /** A canvas that notes the circles' (distinct) and rectangles' horizontal centres. */
    static class Recorder extends Canvas {
        final List<Float> circleCenters = new ArrayList<>();
        final List<Float> rectCenters = new ArrayList<>();
        /**
         * Starts at 0 and only grows, so it ends as the largest radius drawn.
         */
        float largestRadius;

        static Recorder draw(View view) {
            return new Recorder().drawOf(view);
        }

        Recorder drawOf(View view) {
            view.draw(this);
            return this;
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            largestRadius = Math.max(largestRadius, radius);
            // contains compares boxed Float values, so several circles drawn at the same x count
            // as one centre.
            if (!circleCenters.contains(cx)) {
                circleCenters.add(cx);
            }
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Each rectangle is recorded, duplicates included, in drawing order. The third entry
            // is the one the playback test checks.
            rectCenters.add((left + right) / 2);
        }
    }
}
