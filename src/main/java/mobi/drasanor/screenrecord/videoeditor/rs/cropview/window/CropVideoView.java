/*
 * Shows the player's video in a TextureView fitted to the view and draws a crop window over it.
 * initBounds gives the video's pixel size (swapped for a rotation of 90 or 270, as the frames are
 * shown upright); the window is kept in those video pixels, so it survives layout changes, and
 * starts as the whole video. Dragging inside the window moves it, dragging a corner or an edge
 * resizes it; with a fixed aspect ratio the ratio is kept. The window never leaves the video.
 * getCropRect returns the window in video pixels as left, top, right, bottom.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.cropview.window;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;

public class CropVideoView extends FrameLayout {

    private final TextureView texture_view;
    private final Paint dim_paint = new Paint();
    private final Paint border_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint corner_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touch_radius;
    private final float corner_length;
    private final float min_window_size;

    private int video_width = 0;
    private int video_height = 0;
    /**
     * Where the video is shown inside this view, in view pixels.
     */
    private final RectF video_rect = new RectF();
    /**
     * The crop window in video pixels.
     */
    private final RectF window = new RectF();
    private boolean is_fixed_aspect_ratio = false;
    private float aspect_ratio = 1f;

    // Which window edges the current touch moves; all four for a move of the whole window.
    private boolean drag_left, drag_top, drag_right, drag_bottom;
    private float touch_start_x, touch_start_y;
    private final RectF window_start = new RectF();

    public CropVideoView(Context context) {
        this(context, null);
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touch_radius = 24 * density;
        corner_length = 16 * density;
        min_window_size = 40 * density;

        texture_view = new TextureView(context);
        addView(texture_view);

        dim_paint.setColor(0x99000000);
        border_paint.setColor(Color.WHITE);
        border_paint.setStyle(Paint.Style.STROKE);
        border_paint.setStrokeWidth(density);
        corner_paint.setColor(Color.WHITE);
        corner_paint.setStrokeWidth(3 * density);
    }

    public void setPlayer(ExoPlayer player) {
        player.setVideoTextureView(texture_view);
    }

    public void initBounds(int videoWidth, int videoHeight, int rotationDegrees) {
        boolean is_rotated = rotationDegrees == 90 || rotationDegrees == 270;
        video_width = is_rotated ? videoHeight : videoWidth;
        video_height = is_rotated ? videoWidth : videoHeight;
        window.set(0, 0, video_width, video_height);
        if (is_fixed_aspect_ratio) {
            fitWindowToAspectRatio();
        }
        requestLayout();
        invalidate();
    }

    public void setFixedAspectRatio(boolean is_fixed_aspect_ratio) {
        this.is_fixed_aspect_ratio = is_fixed_aspect_ratio;
        if (is_fixed_aspect_ratio) {
            fitWindowToAspectRatio();
        }
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspect_ratio = (float) aspectRatioX / aspectRatioY;
        if (is_fixed_aspect_ratio) {
            fitWindowToAspectRatio();
        }
    }

    public Rect getCropRect() {
        return new Rect(Math.round(window.left), Math.round(window.top), Math.round(window.right), Math.round(window.bottom));
    }

    /**
     * Makes the window the largest one of the current ratio that fits the video, centred on it.
     */
    private void fitWindowToAspectRatio() {
        if (video_width == 0 || video_height == 0) {
            return;
        }
        float width = Math.min(video_width, video_height * aspect_ratio);
        float height = width / aspect_ratio;
        float left = (video_width - width) / 2f;
        float top = (video_height - height) / 2f;
        window.set(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The video is fitted inside the view with room for the corner marks around it.
        float area_width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - 2 * corner_length;
        float area_height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - 2 * corner_length;
        if (video_width == 0 || video_height == 0 || area_width <= 0 || area_height <= 0) {
            video_rect.setEmpty();
        } else {
            float scale = Math.min(area_width / video_width, area_height / video_height);
            float left = getPaddingLeft() + corner_length + (area_width - video_width * scale) / 2f;
            float top = getPaddingTop() + corner_length + (area_height - video_height * scale) / 2f;
            video_rect.set(left, top, left + video_width * scale, top + video_height * scale);
        }
        texture_view.measure(MeasureSpec.makeMeasureSpec(Math.round(video_rect.width()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(video_rect.height()), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int texture_left = Math.round(video_rect.left);
        int texture_top = Math.round(video_rect.top);
        texture_view.layout(texture_left, texture_top,
                texture_left + texture_view.getMeasuredWidth(), texture_top + texture_view.getMeasuredHeight());
    }

    /**
     * View pixels per video pixel.
     */
    private float scale() {
        return video_rect.width() / video_width;
    }

    private RectF windowInView() {
        float scale = scale();
        return new RectF(video_rect.left + window.left * scale, video_rect.top + window.top * scale,
                video_rect.left + window.right * scale, video_rect.top + window.bottom * scale);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (video_rect.isEmpty()) {
            return;
        }
        RectF w = windowInView();
        RectF v = video_rect;
        canvas.drawRect(v.left, v.top, v.right, w.top, dim_paint);
        canvas.drawRect(v.left, w.bottom, v.right, v.bottom, dim_paint);
        canvas.drawRect(v.left, w.top, w.left, w.bottom, dim_paint);
        canvas.drawRect(w.right, w.top, v.right, w.bottom, dim_paint);
        canvas.drawRect(w, border_paint);

        float c = corner_length;
        canvas.drawLines(new float[]{
                w.left, w.top, w.left + c, w.top, w.left, w.top, w.left, w.top + c,
                w.right, w.top, w.right - c, w.top, w.right, w.top, w.right, w.top + c,
                w.left, w.bottom, w.left + c, w.bottom, w.left, w.bottom, w.left, w.bottom - c,
                w.right, w.bottom, w.right - c, w.bottom, w.right, w.bottom, w.right, w.bottom - c}, corner_paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (video_rect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF w = windowInView();
                // Edge zones shrink with a small window so its middle can still be grabbed.
                float slop_x = Math.min(touch_radius, w.width() / 4f);
                float slop_y = Math.min(touch_radius, w.height() / 4f);
                boolean near_left = Math.abs(x - w.left) <= slop_x;
                boolean near_right = !near_left && Math.abs(x - w.right) <= slop_x;
                boolean near_top = Math.abs(y - w.top) <= slop_y;
                boolean near_bottom = !near_top && Math.abs(y - w.bottom) <= slop_y;
                boolean in_x = x >= w.left - slop_x && x <= w.right + slop_x;
                boolean in_y = y >= w.top - slop_y && y <= w.bottom + slop_y;
                if (!in_x || !in_y) {
                    return false;
                }
                drag_left = near_left;
                drag_right = near_right;
                drag_top = near_top;
                drag_bottom = near_bottom;
                if (!drag_left && !drag_right && !drag_top && !drag_bottom) {
                    // Inside, away from every edge: the whole window moves.
                    drag_left = drag_right = drag_top = drag_bottom = true;
                }
                touch_start_x = x;
                touch_start_y = y;
                window_start.set(window);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = (x - touch_start_x) / scale();
                float dy = (y - touch_start_y) / scale();
                if (drag_left && drag_right) {
                    moveWindow(dx, dy);
                } else if (is_fixed_aspect_ratio) {
                    resizeWithAspectRatio(dx, dy);
                } else {
                    resizeFree(dx, dy);
                }
                invalidate();
                return true;
        }
        return true;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private void moveWindow(float dx, float dy) {
        float left = clamp(window_start.left + dx, 0, video_width - window_start.width());
        float top = clamp(window_start.top + dy, 0, video_height - window_start.height());
        window.set(left, top, left + window_start.width(), top + window_start.height());
    }

    private void resizeFree(float dx, float dy) {
        float min = Math.min(min_window_size / scale(), Math.min(video_width, video_height));
        RectF s = window_start;
        if (drag_left) {
            window.left = clamp(s.left + dx, 0, s.right - min);
        } else if (drag_right) {
            window.right = clamp(s.right + dx, s.left + min, video_width);
        }
        if (drag_top) {
            window.top = clamp(s.top + dy, 0, s.bottom - min);
        } else if (drag_bottom) {
            window.bottom = clamp(s.bottom + dy, s.top + min, video_height);
        }
    }

    /**
     * Resizes around the opposite corner (for a corner) or the opposite edge and the centre line
     * (for an edge), so that width / height stays aspect_ratio.
     */
    private void resizeWithAspectRatio(float dx, float dy) {
        RectF s = window_start;
        boolean horizontal = drag_left || drag_right;
        boolean vertical = drag_top || drag_bottom;
        float width_from_x = s.width() + (drag_left ? -dx : dx);
        float height_from_y = s.height() + (drag_top ? -dy : dy);
        float width;
        if (horizontal && vertical) {
            // A corner follows whichever direction the finger moved further.
            float width_from_y = height_from_y * aspect_ratio;
            width = Math.abs(width_from_x - s.width()) >= Math.abs(width_from_y - s.width()) ? width_from_x : width_from_y;
        } else if (horizontal) {
            width = width_from_x;
        } else {
            width = height_from_y * aspect_ratio;
        }

        // The largest width the video allows on the moving side(s).
        float max_width = video_width;
        float max_height = video_height;
        if (drag_left) {
            max_width = s.right;
        } else if (drag_right) {
            max_width = video_width - s.left;
        }
        if (drag_top) {
            max_height = s.bottom;
        } else if (drag_bottom) {
            max_height = video_height - s.top;
        }
        float min = Math.min(min_window_size / scale(), Math.min(video_width, video_height));
        width = Math.max(width, Math.max(min, min * aspect_ratio));
        width = Math.min(width, Math.min(max_width, max_height * aspect_ratio));
        float height = width / aspect_ratio;

        float left = drag_left ? s.right - width : drag_right ? s.left : clamp(s.centerX() - width / 2f, 0, video_width - width);
        float top = drag_top ? s.bottom - height : drag_bottom ? s.top : clamp(s.centerY() - height / 2f, 0, video_height - height);
        window.set(left, top, left + width, top + height);
    }
}
