/*
 * Lists the MP3 files of the audio picker in a RecyclerView, one row per AudiosData entry, showing
 * the title and the duration formatted by AppConstants.formatTimeUnit. A tap on the row goes to
 * the abstract onAudioClickItem with the bound position and the tapped view; the subclass reads
 * the entry from audio_array.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.drasanor.screenrecord.videoeditor.rs.AppConstants;
import mobi.drasanor.screenrecord.videoeditor.rs.R;
import mobi.drasanor.screenrecord.videoeditor.rs.classes.AudiosData;

public abstract class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioHolder> {

    /**
     * Held by reference, so the row count follows its current size.
     */
    public ArrayList<AudiosData> audio_array;
    private Context mContext;

    public AudioListAdapter(Context context, ArrayList<AudiosData> audioArray) {
        audio_array = audioArray;
        mContext = context;
    }

    @NonNull
    @Override
    public AudioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_audio_list, parent, false);
        return new AudioHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AudioHolder holder, final int position) {
        holder.txt_title.setText(audio_array.get(position).audio_title);
        holder.txt_duration.setText(AppConstants.formatTimeUnit(audio_array.get(position).audio_duration));

        holder.rel_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAudioClickItem(position, view);
            }
        });
    }

    /**
     * Receives a row tap with the position from that bind and the tapped view.
     */
    public abstract void onAudioClickItem(int position, View view);

    @Override
    public int getItemCount() {
        return audio_array.size();
    }

    public class AudioHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rel_main;
        public TextView txt_title, txt_duration;

        public AudioHolder(View itemView) {
            super(itemView);
            rel_main = itemView.findViewById(R.id.row_audio_rel_main);
            txt_title = itemView.findViewById(R.id.row_audio_txt_title);
            txt_duration = itemView.findViewById(R.id.row_audio_txt_duration);
        }
    }
}
