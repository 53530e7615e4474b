/*
 * Shows captured photos in a RecyclerView, one row per CapturedPhotosData entry, with a Glide
 * thumbnail loaded from the photo's file path and the entry's date-time text. The list is held by
 * reference, so the row count follows its current size. Taps on the row body and on its menu area
 * both go to the abstract onPhotosClickItem, which a subclass implements. The menu tap plays a
 * shared push animation before that callback.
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

import java.util.ArrayList;

import mobi.drasanor.screenrecord.videoeditor.rs.R;
import mobi.drasanor.screenrecord.videoeditor.rs.classes.CapturedPhotosData;

public abstract class CapturedPhotosAdapter extends RecyclerView.Adapter<CapturedPhotosAdapter.PhotosHolder> {

    /**
     * Backing list kept by reference, not copied, so entries the caller adds or removes are what
     * getItemCount and binding see.
     */
    ArrayList<CapturedPhotosData> array_photos;
    private Context mContext;
    /**
     * Loaded once in the constructor and reused for every row's menu tap, so all rows share one
     * Animation instance.
     */
    Animation push_animation;

    public CapturedPhotosAdapter(Context context, ArrayList<CapturedPhotosData> arrayPhotos) {

        array_photos = arrayPhotos;
        mContext = context;
        push_animation = AnimationUtils.loadAnimation(context, R.anim.view_push);
    }


    @NonNull
    @Override
    public PhotosHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_captured_photos, parent, false);

        return new PhotosHolder(view);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull final PhotosHolder holder, final int position) {
        try {
            final int pos = holder.getBindingAdapterPosition();
            // The trimmed path gets a file URI scheme so Glide treats it as a local file rather
            // than a network address.
            String photo_path = "file:///" + array_photos.get(pos).photo_path.trim();
            String date_time = array_photos.get(pos).date_time.trim();

            Glide.with(mContext).load(photo_path).into(holder.img_photo);
            holder.txt_date_time.setText(date_time);

            // Both click areas report the same position, so the subclass tells the row body from
            // the menu area by the view it receives.
            holder.rel_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPhotosClickItem(position, view);
                }
            });

            holder.rel_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(push_animation);
                    onPhotosClickItem(position, view);
                }
            });

        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Called for every tap in a row, with the position given to that bind and the tapped view; the
     * subclass decides what each tap does.
     */
    public abstract void onPhotosClickItem(int position, View view);

    @Override
    public int getItemCount() {
        return array_photos.size();
    }

    /**
     * Finds the row's views once when the row is inflated, so each bind only sets content and
     * listeners.
     */
    public class PhotosHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rel_main;

        public ImageView img_photo;
        public TextView txt_date_time;
        public RelativeLayout rel_menu;

        public PhotosHolder(final View itemView) {
            super(itemView);

            try {
                rel_main = itemView.findViewById(R.id.row_photos_rel_main);

                img_photo = itemView.findViewById(R.id.row_photos_icon_img_thumb);
                txt_date_time = itemView.findViewById(R.id.row_photos_txt_date_time);
                rel_menu = itemView.findViewById(R.id.row_photos_rel_menu);

            } catch (Exception e) {
                e.toString();
            }
        }
    }

}
