/*
 * A horizontal bar with two thumbs that select a slice of a video, in milliseconds from 0 to the
 * max value. Dragging a thumb moves it, keeping the left one at or before the right one, and each
 * change, whether from a drag or from setLeftProgress/setRightProgress, is reported through
 * SeekBarChangeListener.SeekBarValueChanged. While the video plays, a marker shows the playing
 * position until removeVideoStatusThumb hides it. Everything is drawn with plain Paint shapes.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VideoSliceSeekBar extends View {

    /**
     * Values of getSelectedThumb: no thumb, the left thumb or the right thumb being dragged.
     */
    private static final int SELECT_THUMB_NONE = 0;
    private static final int SELECT_THUMB_LEFT = 1;
    private static final int SELECT_THUMB_RIGHT = 2;

    /**
     * Upper end of the progress range; while it is zero or less, every progress is drawn at the
     * left edge and touches are refused.
     */
    private int max_value = 0;
    /**
     * Setters and drags keep left_progress at or below right_progress; both start at 0.
     */
    private int left_progress = 0;
    private int right_progress = 0;
    /**
     * Stored as given; onDraw clamps it to 0..max_value only when drawing.
     */
    private int video_progress = 0;
    private int selected_thumb = SELECT_THUMB_NONE;
    private boolean is_video_status_display = false;
    private boolean is_slice_blocked = false;

    /**
     * Pixel sizes, set from dp in the constructor.
     */
    private float thumb_radius;
    private float bar_height;
    private float marker_width;

    private Paint bar_paint, slice_paint, thumb_paint, marker_paint;
    private SeekBarChangeListener seek_bar_change_listener;

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels: at density 2 the thumb radius is 20 px, the bar 8 px high and the
        // marker 4 px wide.
        float density = getResources().getDisplayMetrics().density;
        thumb_radius = 10 * density;
        bar_height = 4 * density;
        marker_width = 2 * density;

        bar_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar_paint.setColor(Color.LTGRAY);
        slice_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The same paint fills the inner dot of each thumb.
        slice_paint.setColor(Color.rgb(255, 87, 34));
        thumb_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumb_paint.setColor(Color.WHITE);
        thumb_paint.setStyle(Paint.Style.FILL);
        marker_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        marker_paint.setColor(Color.RED);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        seek_bar_change_listener = listener;
    }

    public void setMaxValue(int max_value) {
        this.max_value = max_value;
        // Only redraws; the listener is not called.
        invalidate();
    }

    public void setLeftProgress(int progress) {
        // The cap at right_progress comes before the floor at 0. With right 5000, 7000 gives 5000
        // and -10 gives 0. While right is still 0, any left value ends up 0, so the right end has
        // to be set first.
        left_progress = Math.max(0, Math.min(progress, right_progress));
        notifySeekBarValueChanged();
    }

    public void setRightProgress(int progress) {
        // With max 10000 and left 2000, 1500 gives 2000 and 12000 gives 10000.
        right_progress = Math.min(max_value, Math.max(progress, left_progress));
        notifySeekBarValueChanged();
    }

    public int getLeftProgress() {
        return left_progress;
    }

    public int getRightProgress() {
        return right_progress;
    }

    public int getSelectedThumb() {
        return selected_thumb;
    }

    /**
     * While blocked, touches leave the thumbs where they are.
     */
    public void setSliceBlocked(boolean is_slice_blocked) {
        this.is_slice_blocked = is_slice_blocked;
    }

    /**
     * Shows the playing position marker at the given time.
     */
    public void videoPlayingProgress(int progress) {
        is_video_status_display = true;
        video_progress = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        is_video_status_display = false;
        invalidate();
    }

    /**
     * Fires on every setter call and every move event, even when neither value changed.
     */
    private void notifySeekBarValueChanged() {
        if (seek_bar_change_listener != null) {
            seek_bar_change_listener.SeekBarValueChanged(left_progress, right_progress);
        }
        invalidate();
    }

    /**
     * The thumb radius is kept free at each end so the circles fit. Example: width 220, radius 10,
     * max 10000, progress 5000 gives 10 + 200 * 5000 / 10000 = 110. The product is computed in
     * float, so large millisecond values cannot overflow an int.
     */
    private float progressToX(int progress) {
        float usable_width = getWidth() - 2 * thumb_radius;
        if (max_value <= 0) {
            return thumb_radius;
        }
        return thumb_radius + usable_width * progress / max_value;
    }

    /**
     * Inverse of progressToX; a finger past either end clamps to 0 or max. With width 220, radius
     * 10 and max 10000, x 60 gives ratio 0.25 and progress 2500. Before layout the width is 0, and
     * the result is 0.
     */
    private int xToProgress(float x) {
        float usable_width = getWidth() - 2 * thumb_radius;
        if (usable_width <= 0) {
            return 0;
        }
        float ratio = (x - thumb_radius) / usable_width;
        ratio = Math.max(0f, Math.min(1f, ratio));
        return Math.round(ratio * max_value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Asks for one thumb diameter plus vertical padding; resolveSize lets the parent's spec
        // limit or override it.
        int height = resolveSize((int) (2 * thumb_radius + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Everything is centred on the view's height; the padding is not used when drawing.
        float center_y = getHeight() / 2f;
        float left_x = progressToX(left_progress);
        float right_x = progressToX(right_progress);

        canvas.drawRect(thumb_radius, center_y - bar_height / 2, getWidth() - thumb_radius, center_y + bar_height / 2, bar_paint);
        // The slice is drawn over the grey track between the two thumb centres.
        canvas.drawRect(left_x, center_y - bar_height / 2, right_x, center_y + bar_height / 2, slice_paint);

        if (is_video_status_display) {
            // A progress past max stays at the right end of the track.
            float marker_x = progressToX(Math.max(0, Math.min(video_progress, max_value)));
            canvas.drawRect(marker_x - marker_width / 2, center_y - thumb_radius, marker_x + marker_width / 2, center_y + thumb_radius, marker_paint);
        }

        // The thumbs are drawn last so they cover the bar and the marker.
        canvas.drawCircle(left_x, center_y, thumb_radius, thumb_paint);
        canvas.drawCircle(left_x, center_y, thumb_radius / 2, slice_paint);
        canvas.drawCircle(right_x, center_y, thumb_radius, thumb_paint);
        canvas.drawCircle(right_x, center_y, thumb_radius / 2, slice_paint);
    }

    /**
     * A press picks the nearer thumb; when the two overlap, the first move picks the one on its
     * side. Moves then drag that thumb within 0..max without passing the other one.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (is_slice_blocked || max_value <= 0) {
            // Returning false on the down event means the rest of that gesture is not sent here.
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float left_distance = Math.abs(x - progressToX(left_progress));
                float right_distance = Math.abs(x - progressToX(right_progress));
                // A press more than one thumb diameter from both thumbs is ignored; with a 20 px
                // radius, 50 px away from each thumb does nothing.
                if (Math.min(left_distance, right_distance) > 2 * thumb_radius) {
                    return false;
                }
                if (left_distance < right_distance) {
                    selected_thumb = SELECT_THUMB_LEFT;
                } else if (right_distance < left_distance) {
                    selected_thumb = SELECT_THUMB_RIGHT;
                } else {
                    selected_thumb = SELECT_THUMB_NONE;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selected_thumb == SELECT_THUMB_NONE) {
                    // Moving left of the stacked thumbs drags the left one; anything else drags
                    // the right one.
                    selected_thumb = x < progressToX(left_progress) ? SELECT_THUMB_LEFT : SELECT_THUMB_RIGHT;
                }
                int progress = xToProgress(x);
                if (selected_thumb == SELECT_THUMB_LEFT) {
                    // The dragged thumb stops at the other thumb instead of pushing it.
                    left_progress = Math.min(progress, right_progress);
                } else {
                    right_progress = Math.max(progress, left_progress);
                }
                notifySeekBarValueChanged();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the choice so the next press picks a thumb again.
                selected_thumb = SELECT_THUMB_NONE;
                return true;
        }
        // Any other action is consumed without changing anything.
        return true;
    }
}
