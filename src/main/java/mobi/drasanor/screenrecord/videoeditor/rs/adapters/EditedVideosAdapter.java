/*
 * Lists edited videos in a RecyclerView, one row per EditedVideosData entry, showing a Glide
 * thumbnail of the video file, its name, its duration formatted by AppConstants.formatTimeUnit and
 * its size on disk. Glide requests use one RequestOptions set up in the constructor with a loader
 * placeholder and center crop. Taps on the row body, the menu area and the edit area all go to the
 * abstract onVideosClickItem with the bound position and the tapped view. The menu and edit taps
 * play the shared push animation first.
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
import mobi.drasanor.screenrecord.videoeditor.rs.classes.EditedVideosData;

public abstract class EditedVideosAdapter extends RecyclerView.Adapter<EditedVideosAdapter.VideosHolder> {

    /**
     * Backing list kept by reference, so getItemCount always returns its current size.
     */
    ArrayList<EditedVideosData> array_videos;
    private Context mContext;
    /**
     * Built once and applied as Glide's default options on each thumbnail load, so every row shows
     * the ic_loader drawable until the image is ready and the image is cropped to fill the view.
     */
    RequestOptions requestOptions;
    /**
     * One animation instance shared by the menu and edit taps of all rows.
     */
    Animation push_animation;
    /**
     * Holds the byte size of the file being bound; each bind overwrites it before reading it.
     */
    private long mOriginSizeFile;

    public EditedVideosAdapter(Context context, ArrayList<EditedVideosData> arrayVideos) {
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
            // The file scheme prefix makes Glide load the trimmed path as a local file.
            String video_path = "file://" + array_videos.get(pos).video_path.trim();
            String video_duration = AppConstants.formatTimeUnit(array_videos.get(pos).video_duration);


            holder.img_thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mContext).applyDefaultRequestOptions(requestOptions).load(video_path).into(holder.img_thumb);

            holder.txt_video_name.setText(video_name);
            holder.txt_video_duration.setText(video_duration);

            // File.length gives the size in bytes, or 0 when the file does not exist, which then
            // shows as 0 with the kilobyte string.
            File file = new File(array_videos.get(position).video_path.trim());
            mOriginSizeFile = file.length();
            // Integer division truncates, and sizes from 1024 KB (one whole megabyte) switch to
            // megabytes. For example, 2,097,152 bytes is 2048 KB, so 2048 / 1024 shows 2 with the
            // megabyte string. By contrast, 1,000,000 bytes is 976 KB and shows as 976 with the
            // kilobyte string.
            long fileKBytes = (mOriginSizeFile / 1024);
            if (fileKBytes >= 1024) {
                long fileMbytes = (fileKBytes / 1024);
                holder.txt_video_size.setText(String.format("%s %s", fileMbytes, mContext.getString(R.string.megabyte)));
            } else {
                holder.txt_video_size.setText(String.format("%s %s", fileKBytes, mContext.getString(R.string.kilobyte)));
            }

            // All three click areas pass the same position, so the subclass tells them apart by
            // the view it receives.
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
            // The edit area plays the same push animation as the menu area before the callback
            // runs.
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
     * Receives every tap in a row, with the position given to that bind and the tapped view; the
     * subclass implements the reaction.
     */
    public abstract void onVideosClickItem(int position, View view);

    @Override
    public int getItemCount() {
        return array_videos.size();
    }

    /**
     * Caches the row's views when the row is inflated, so binding only fills them.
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
