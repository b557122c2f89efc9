/*
 * Tile view for one music track: it inflates its own layout, shows a cover image, toggles a
 * selection overlay, and keeps the track and an id derived from it.
 */
package de.jalviria.subliminal.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.models.MusicTrack;

public class MusicTileImageView extends RelativeLayout {

    ImageView thumbnail;
    FrameLayout tileSelected;
    boolean selected = false;
    Context context;
    MusicTrack track;
    int id;

    public MusicTileImageView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public MusicTileImageView(Context context, MusicTrack track) {
        super(context);
        this.context = context;
        this.track = track;
        // Adds a fixed constant to the track id, and getBgtId returns the sum; track 5 gives
        // 23423246.
        this.id = track.getId() + 23423241;
        init();
    }

    /**
     * Does not call super, so only the local flag and the overlay's visibility change, not the
     * view's own selected state.
     */
    @Override
    public void setSelected (boolean selected) {
        this.selected = selected;
        if(this.selected) {
            tileSelected.setVisibility(View.VISIBLE);
        } else {
            tileSelected.setVisibility(View.GONE);
        }
    }

    public void setCoverImage(Drawable d) {
        if(d != null) thumbnail.setImageDrawable(d);
    }

    public int getBgtId() { return id; }

    /**
     * Needs the constructor that takes a track; with the context-only constructor, track is null.
     */
    public Integer getTrackId() { return track.getId(); }

    public MusicTrack getTrack() { return track; }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Assigns the child views that setSelected and setCoverImage use; both constructors call it
     * before anything else can reach those views.
     */
    private void init () {
        inflate(getContext(), R.layout.listitem_musictracktile, this);

        thumbnail = (ImageView) findViewById(R.id.bgTileCover);
        tileSelected = (FrameLayout) findViewById(R.id.tileSelected);
    }

}
