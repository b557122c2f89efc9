/*
 * Shows MusicTrack items in the shop using the listitem_module layout. The ownership and download
 * frames and the row's transparency are driven by each track's status code. The selection frame is
 * always hidden, and the title text is filled only when the track has no cover image. updateData
 * swaps the list that getCount and getView read; no click handling is attached here.
 */
package de.jalviria.subliminal.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.models.MusicTrack;

import java.util.List;

public class MusicTrackShopListAdapter extends BaseAdapter {

    private Activity activity;
    LayoutInflater inflater;
    private List<MusicTrack> bgtrackList;

    public MusicTrackShopListAdapter(Activity activity, List<MusicTrack> moduleList) {
        this.activity = activity;
        this.bgtrackList = moduleList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.bgtrackList.size();
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are not exposed; getView indexes bgtrackList directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Swaps the list without notifying the list view, so the caller has to trigger the redraw.
     */
    public void updateData(List<MusicTrack> moduleList) {
        this.bgtrackList = moduleList;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MusicTrack module = bgtrackList.get(position);
        RelativeLayout rowLayout;
        TextView titleView;
        ImageView coverView;

        if (convertView == null)
            convertView = inflater.inflate(R.layout.listitem_module, parent, false);

        titleView = (TextView) convertView.findViewById(R.id.tvItemName);
        coverView = (ImageView) convertView.findViewById(R.id.coverImage);
        rowLayout = (RelativeLayout) convertView.findViewById(R.id.rlListitem);

        // FrameLayouts
        FrameLayout ownedFrame = (FrameLayout) convertView.findViewById(R.id.ownedFrame);
        FrameLayout selectedFrame = (FrameLayout) convertView.findViewById(R.id.selectedFrame);
        FrameLayout downloadingFrame = (FrameLayout) convertView.findViewById(R.id.downloadingFrame);
        int statusCode = module.getStatusCode();
        // Status 0 shows neither frame, 2 shows the downloading frame, 1 shows the owned frame and
        // dims the row to 60 % opacity, and any other code shows the owned frame at full opacity.
        // Every case sets the alpha, so a recycled row never keeps a dimmed value.
        switch (statusCode) {
            case 0:
                ownedFrame.setVisibility(View.GONE);
                downloadingFrame.setVisibility(View.GONE);
                rowLayout.setAlpha((float) 1);
                break;
            case 2:
                ownedFrame.setVisibility(View.GONE);
                downloadingFrame.setVisibility(View.VISIBLE);
                rowLayout.setAlpha((float) 1);
                break;
            case 1:
                ownedFrame.setVisibility(View.VISIBLE);
                downloadingFrame.setVisibility(View.GONE);
                rowLayout.setAlpha((float) 0.6);
                break;
            default:
                ownedFrame.setVisibility(View.VISIBLE);
                downloadingFrame.setVisibility(View.GONE);
                rowLayout.setAlpha((float) 1);
                break;
        }

        // The shared layout's selection frame is hidden on every bind for tracks.
        selectedFrame.setVisibility(View.GONE);

        titleView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/plutoconditaliclight.otf"));
        // With no cover, the placeholder colour is shown and the name is written as text; with a
        // cover, the title is cleared, so the name appears only in the no-cover case.
        if (module.getCoverimg() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                coverView.setImageDrawable(activity.getResources().getDrawable(R.color.faded_line_color,null));
            else
                coverView.setImageDrawable(activity.getResources().getDrawable(R.color.faded_line_color));

            titleView.setText(module.getName());
        } else {
            coverView.setImageDrawable(module.getCoverimg());
            titleView.setText("");
        }


        return convertView;
    }
}
