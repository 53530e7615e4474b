/*
 * Lists recorded videos in a RecyclerView, one row per RecordedVideosData entry, in the same row
 * layout the edited-videos list uses. Each row shows a Glide thumbnail of the video file, its
 * name, its duration formatted by AppConstants.formatTimeUnit and its size on disk in kilobytes or
 * megabytes. All Glide loads share one RequestOptions with a loader placeholder and center crop.
 * Row, menu and edit taps all call the abstract onVideosClickItem with the bound position and the
 * tapped view. Menu and edit taps animate first.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

import mobi.drasanor.screenrecord.videoeditor.rs.AppConstants;
import mobi.drasanor.screenrecord.videoeditor.rs.R;
import mobi.drasanor.screenrecord.videoeditor.rs.classes.RecordedVideosData;

public abstract class RecordedVideosAdapter extends RecyclerView.Adapter<RecordedVideosAdapter.VideosHolder> {

    /**
     * Held by reference, not copied; the row count follows its current size.
     */
    ArrayList<RecordedVideosData> array_videos;
    private Context mContext;
    /**
     * Configured once in the constructor and applied as Glide's defaults on every thumbnail load,
     * giving each row the ic_loader placeholder and a center crop.
     */
    RequestOptions requestOptions;
    /**
     * A single animation instance shared by all rows' menu and edit taps.
     */
    Animation push_animation;
    /**
     * Byte size of the file in the current bind; each bind overwrites it before using it.
     */
    private long mOriginSizeFile;

    public RecordedVideosAdapter(Context context, ArrayList<RecordedVideosData> arrayVideos) {
        array_videos = arrayVideos;
        mContext = context;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.ic_loader);
        requestOptions.centerCrop();
        push_animation = AnimationUtils.loadAnimation(mContext, R.anim.view_push);

    }

    @NonNull
    @Override
    public VideosHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recorded_videos, parent, false);

        return new VideosHolder(view);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull final VideosHolder holder, final int position) {
        try {
            int pos = holder.getBindingAdapterPosition();
            String video_name = array_videos.get(pos).video_name.trim();
            // The trimmed path gets a file scheme so Glide opens it as a local file.
            String video_path = "file://" + array_videos.get(pos).video_path.trim();
            String video_duration = AppConstants.formatTimeUnit(array_videos.get(pos).video_duration);


            holder.img_thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mContext).applyDefaultRequestOptions(requestOptions).load(video_path).into(holder.img_thumb);

            holder.txt_video_name.setText(video_name);
            holder.txt_video_duration.setText(video_duration);

            // File.length returns bytes, or 0 for a missing file, which then displays as 0
            // kilobytes.
            File file = new File(array_videos.get(position).video_path.trim());
            mOriginSizeFile = file.length();
            // From 1024 KB (one whole megabyte) the size is shown in megabytes, and both divisions
            // drop the remainder. For example, 5,242,880 bytes gives 5120 KB, so 5120 / 1024 shows
            // 5 with the megabyte string. By contrast, 512,000 bytes gives 500 KB and shows as 500
            // with the kilobyte string.
            long fileKBytes = (mOriginSizeFile / 1024);
            if (fileKBytes >= 1024) {
                long fileMbytes = (fileKBytes / 1024);
                holder.txt_video_size.setText(String.format("%s %s", fileMbytes, mContext.getString(R.string.megabyte)));
            } else {
                holder.txt_video_size.setText(String.format("%s %s", fileKBytes, mContext.getString(R.string.kilobyte)));
            }

            // Each click area passes the same position, so the subclass distinguishes row, menu
            // and edit taps by the view argument.
            holder.rel_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onVideosClickItem(position, view);
                }
            });

            holder.rel_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(push_animation);
                    onVideosClickItem(position, view);
                }
            });
            // Like the menu area, the edit area plays the push animation before the callback.
            holder.rel_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(push_animation);
                    onVideosClickItem(position, view);
                }
            });

        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Receives every tap in a row with the position from that bind and the tapped view; the
     * subclass implements the handling.
     */
    public abstract void onVideosClickItem(int position, View view);

    @Override
    public int getItemCount() {
        return array_videos.size();
    }

    /**
     * Looks up the row's views once at inflation, so each bind only fills them in.
     */
    public class VideosHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rel_main;

        public ImageView img_thumb;
        public TextView txt_video_name, txt_video_duration, txt_video_size;

        public RelativeLayout rel_menu, rel_edit;

        public VideosHolder(final View itemView) {
            super(itemView);

            try {
                rel_main = itemView.findViewById(R.id.row_videos_rel_main);

                img_thumb = itemView.findViewById(R.id.row_videos_img_thumb);
                txt_video_name = itemView.findViewById(R.id.row_videos_txt_video_name);
                txt_video_duration = itemView.findViewById(R.id.row_videos_txt_duration);
                txt_video_size = itemView.findViewById(R.id.row_videos_txt_size);
                rel_menu = itemView.findViewById(R.id.row_videos_rel_menu);
                rel_edit = itemView.findViewById(R.id.row_videos_rel_edit);

            } catch (Exception e) {
                e.toString();
            }
        }
    }
}
