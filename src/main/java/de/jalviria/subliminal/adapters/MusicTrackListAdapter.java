/*
 * ArrayAdapter that fills listitem_musictrack rows with each MusicTrack's name and cover, or a
 * colour placeholder when there is no cover. The count and row data come from the adapter's own
 * bgList field, which updateData replaces, rather than from ArrayAdapter's internal list.
 */
package de.jalviria.subliminal.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.models.MusicTrack;

import java.util.List;

public class MusicTrackListAdapter extends ArrayAdapter<MusicTrack> {

    private Context context;
    LayoutInflater inflater;
    private List<MusicTrack> bgList;

    public MusicTrackListAdapter(Context context, int textViewResourceId, List<MusicTrack> bgList) {
        super(context, textViewResourceId, bgList);
        this.context = context;
        this.bgList = bgList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counting bgList keeps getCount consistent with getView after updateData, because the
        // list handed to the superclass is never replaced.
        return this.bgList.size();
    }

    @Override
    public MusicTrack getItem(int position) {
        // Returns null for every position; getView reads bgList itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void updateData(List<MusicTrack> bgList) {
        this.bgList = bgList;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled row is reused as it is; both of its views are overwritten on every bind.
        final MusicTrack item = bgList.get(position);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.listitem_musictrack, parent, false);

        TextView bgName = (TextView) convertView.findViewById(R.id.tvBgTrackname);
        ImageView coverImage = (ImageView) convertView.findViewById(R.id.ivBgCover);

        coverImage.setImageDrawable(item.getCoverimg());
        // Without a cover, the faded_line_color resource fills the image, through the themed
        // getDrawable from API 21 on.
        if (item.getCoverimg() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                coverImage.setImageDrawable(context.getResources().getDrawable(R.color.faded_line_color,null));
            else
                coverImage.setImageDrawable(context.getResources().getDrawable(R.color.faded_line_color));
        } else {
            coverImage.setImageDrawable(item.getCoverimg());
        }

        bgName.setText(item.getName());

        return convertView;
    }
}
