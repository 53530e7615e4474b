/*
 * A range bar with two round thumbs over a time line in milliseconds, drawn with Paint only. The
 * thumbs stay within 0..max with left <= right - progress_min_diff. Dragging a thumb and setting a
 * progress from code both report the pair to the SeekBarChangeListener; getSelectedThumb tells
 * which thumb the finger holds (SELECT_THUMB_LEFT, SELECT_THUMB_RIGHT, or SELECT_THUMB_NONE when
 * no drag is going on). videoPlayingProgress shows a thin marker at the playback position until
 * removeVideoStatusThumb hides it. While the slice is blocked the thumbs ignore touches.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.cropview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalSeekbar extends View {

    /**
     * Called by notifyValueChanged after every setLeftProgress or setRightProgress, from code or
     * from a drag, with both values in the same units as max_value.
     */
    public interface SeekBarChangeListener {
        void seekBarValueChanged(long leftThumb, long rightThumb);
    }

    public static final int SELECT_THUMB_NONE = 0;
    public static final int SELECT_THUMB_LEFT = 1;
    public static final int SELECT_THUMB_RIGHT = 2;

    private final Paint track_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint range_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint status_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius in pixels; the track is also inset by it at both ends, so thumbs at 0 and at
     * max_value are drawn whole.
     */
    private final float thumb_radius;
    /**
     * A touch that starts farther than this from both thumb centres is not taken.
     */
    private final float touch_radius;

    private long max_value = 0;
    private long left_progress = 0;
    private long right_progress = 0;
    /**
     * Smallest allowed gap between the thumbs; at 0 they may meet.
     */
    private long progress_min_diff = 0;
    /**
     * Playback position of the marker, or -1 while it is hidden.
     */
    private long video_progress = -1;
    private boolean is_slice_blocked = false;
    private int selected_thumb = SELECT_THUMB_NONE;
    /**
     * Set when a touch starts on two thumbs lying on each other; the first move picks one.
     */
    private boolean is_both_touched = false;
    private float touch_down_x;
    private SeekBarChangeListener listener;

    public HorizontalSeekbar(Context context) {
        this(context, null);
    }

    public HorizontalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled by density, so on a density of 2 the thumb radius is 18
        // px.
        thumb_radius = 9 * density;
        touch_radius = 24 * density;

        track_paint.setColor(Color.GRAY);
        track_paint.setStrokeWidth(4 * density);
        track_paint.setStrokeCap(Paint.Cap.ROUND);
        range_paint.setColor(Color.WHITE);
        range_paint.setStrokeWidth(4 * density);
        range_paint.setStrokeCap(Paint.Cap.ROUND);
        thumb_paint.setColor(Color.WHITE);
        status_paint.setColor(Color.RED);
        status_paint.setStrokeWidth(2 * density);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(long max_value) {
        this.max_value = max_value;
        // Right is clamped first, then left to right, so shrinking the range keeps left <= right:
        // max 4000 with left 5000 and right 8000 gives 4000 and 4000. The listener is not called
        // here.
        right_progress = Math.min(right_progress, max_value);
        left_progress = Math.min(left_progress, right_progress);
        invalidate();
    }

    public void setProgressMinDiff(long progress_min_diff) {
        this.progress_min_diff = progress_min_diff;
    }

    public void setLeftProgress(long progress) {
        // The upper bound right minus the gap is applied before the floor of 0: right 8000, gap
        // 1000 and a request of 7500 give 7000. The listener hears every call, even when the value
        // is unchanged.
        left_progress = Math.max(0, Math.min(progress, right_progress - progress_min_diff));
        notifyValueChanged();
    }

    public void setRightProgress(long progress) {
        // Mirrors setLeftProgress: at least left plus the gap, at most max_value.
        right_progress = Math.min(max_value, Math.max(progress, left_progress + progress_min_diff));
        notifyValueChanged();
    }

    public long getLeftProgress() {
        return left_progress;
    }

    public long getRightProgress() {
        return right_progress;
    }

    public int getSelectedThumb() {
        return selected_thumb;
    }

    public void setSliceBlocked(boolean is_slice_blocked) {
        this.is_slice_blocked = is_slice_blocked;
    }

    public void videoPlayingProgress(long progress) {
        video_progress = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        video_progress = -1;
        invalidate();
    }

    private void notifyValueChanged() {
        // Redraws before telling the listener, so the bar matches the values it reports.
        invalidate();
        if (listener != null) {
            listener.seekBarValueChanged(left_progress, right_progress);
        }
    }

    private float trackWidth() {
        // Pixel span between the centres of a thumb at 0 and at max_value.
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumb_radius;
    }

    private float valueToX(long value) {
        float start = getPaddingLeft() + thumb_radius;
        // A max of 0 or less puts every value at the track start, avoiding a division by zero.
        // With no padding, a radius of 18 and a width of 436, the span is 400, so 2500 of 10000
        // maps to 18 + 100 = 118.
        return max_value <= 0 ? start : start + trackWidth() * value / max_value;
    }

    private long xToValue(float x) {
        float width = trackWidth();
        if (width <= 0) {
            // Before layout the span is not positive, so 0 is returned.
            return 0;
        }
        // Inverse of valueToX: x 118 in the example above gives 100 / 400 * 10000 = 2500. The
        // result is not clamped; the setters do that.
        return Math.round((double) (x - getPaddingLeft() - thumb_radius) / width * max_value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left_x = valueToX(left_progress);
        float right_x = valueToX(right_progress);

        // Track, then range, then marker, then thumbs, so the thumbs cover the marker where they
        // overlap.
        canvas.drawLine(valueToX(0), cy, valueToX(max_value), cy, track_paint);
        canvas.drawLine(left_x, cy, right_x, cy, range_paint);
        if (video_progress >= 0) {
            // A position beyond max_value is drawn at the track end.
            float status_x = valueToX(Math.max(0, Math.min(video_progress, max_value)));
            canvas.drawLine(status_x, cy - thumb_radius, status_x, cy + thumb_radius, status_paint);
        }
        canvas.drawCircle(left_x, cy, thumb_radius, thumb_paint);
        canvas.drawCircle(right_x, cy, thumb_radius, thumb_paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (is_slice_blocked || max_value <= 0) {
            // Returning false here also means no later events of this gesture arrive.
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float left_distance = Math.abs(x - valueToX(left_progress));
                float right_distance = Math.abs(x - valueToX(right_progress));
                if (Math.min(left_distance, right_distance) > touch_radius) {
                    return false;
                }
                touch_down_x = x;
                // On equal values the thumbs lie on each other, and the thumb chosen below is only
                // provisional.
                is_both_touched = left_progress == right_progress;
                // Equal distances pick the right thumb.
                selected_thumb = left_distance < right_distance ? SELECT_THUMB_LEFT : SELECT_THUMB_RIGHT;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (is_both_touched) {
                    // No horizontal movement yet, so the choice waits for the next move.
                    if (x == touch_down_x) {
                        return true;
                    }
                    // Moving left takes the left thumb and moving right the right one, so the pair
                    // can be pulled apart either way.
                    selected_thumb = x < touch_down_x ? SELECT_THUMB_LEFT : SELECT_THUMB_RIGHT;
                    is_both_touched = false;
                }
                long value = xToValue(x);
                // Only a changed value reaches a setter, which keeps repeated moves at one spot
                // from notifying.
                if (selected_thumb == SELECT_THUMB_LEFT && value != left_progress) {
                    setLeftProgress(value);
                } else if (selected_thumb == SELECT_THUMB_RIGHT && value != right_progress) {
                    setRightProgress(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the choice lets getSelectedThumb report that no drag is going on.
                selected_thumb = SELECT_THUMB_NONE;
                is_both_touched = false;
                return true;
        }
        return true;
    }
}
