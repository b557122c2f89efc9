/*
 * Binds each Module of a list to a row in one of two layouts. The playlist layout has a
 * now-playing box whose four strips animate while playback runs. The library layout shows
 * duration, form, an order bubble and frames for ownership, download and selection. The
 * constructor fixes which layout is used through fragmentType, while updateData swaps the module
 * list and player state that getView and onClick later read. getView stores the row position, and
 * in the playlist a status code, as view tags; onClick, the one listener for every clickable view,
 * reads them back to pick the module and forwards the event to ModuleListListener by view id.
 */
package de.jalviria.subliminal.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.utils.FragmentType;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.ModuleListListener;
import de.jalviria.subliminal.utils.mpState;

import java.util.List;

public class ModuleListAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    private List<Module> moduleList;
    LayoutInflater inflater;
    /**
     * Receives every forwarded click; onClick calls it directly, so it must be set for any row
     * that can be clicked.
     */
    ModuleListListener mClickListener;
    private FragmentType fragmentType;
    /**
     * Player state is read only for the row whose module reports isCurrentlyPlaying: PLAYING
     * starts the strip animation and shows pause, while any other value or null shows the
     * next-track button.
     */
    private mpState playState;
    private String[] categoryStringArray;

    public ModuleListAdapter(
            Activity activity,
            List<Module> moduleList,
            FragmentType fragmentType,
            mpState playState,
            ModuleListListener mClickListener
    ) {
        this.activity = activity;
        this.mClickListener = mClickListener;
        this.fragmentType = fragmentType;
        this.playState = playState;
        this.moduleList = moduleList;
        this.categoryStringArray = activity.getResources().getStringArray(R.array.category_names);
        // The inflater is fetched once here and reused for every row that getView has to create.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count follows whichever list updateData last stored, so the list view must be
        // redrawn after each swap to stay consistent with it.
        return this.moduleList.size();
    }

    @Override
    public Object getItem(int position) {
        // No item objects or ids are exposed; getView and onClick index moduleList directly by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Replaces the list and play state without notifying the attached list view, so the caller has
     * to trigger the redraw for the new data to show.
     */
    public void updateData(List<Module> moduleList, mpState playState) {
        this.moduleList = moduleList;
        this.playState = playState;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Module module = moduleList.get(position);
        RelativeLayout rowLayout;
        ImageView coverView;
        TextView titleView;
        ImageButton imageButton;

        View vi = null;
        // Any fragment type other than PLAYLIST_MODULE, including null, gets the library layout.
        if (fragmentType != null && fragmentType == FragmentType.PLAYLIST_MODULE) {
            // PLAYLIST VIEW
            if (convertView == null)
                vi = inflater.inflate(R.layout.listitem_module_playlist, parent, false);
            else
                vi = convertView;

            // A recycled row keeps the visibility, tags and animations of its last bind, so the
            // branches below set visibility explicitly rather than relying on the layout defaults.
            rowLayout = (RelativeLayout) vi.findViewById(R.id.rlListitemPl);
            imageButton = (ImageButton) vi.findViewById(R.id.ibModuleInfoPl);
            titleView = (TextView) vi.findViewById(R.id.tvItemNamePl);
            coverView = (ImageView) vi.findViewById(R.id.coverImagePl);

            // Now playing box
            final LinearLayout nowPlayingFrame = (LinearLayout) vi.findViewById(R.id.nowPlayingFrame);
            ImageButton ibNextTrack = (ImageButton) vi.findViewById(R.id.ibNextTrack1);
            final ImageButton ibPauseTrack = (ImageButton) vi.findViewById(R.id.ibPauseTrack);
            // Both playback buttons carry the row position so onClick can find the module; which
            // of them is visible depends on the state checked below.
            ibPauseTrack.setOnClickListener(this);
            ibPauseTrack.setTag(R.id.module_pos, position);
            ibNextTrack.setTag(R.id.module_pos, position);
            ibNextTrack.setOnClickListener(this);
            // Three cases: current and playing shows pause tagged status 2, current but not
            // playing shows next tagged 1, and not current hides the now-playing box and shows
            // next tagged 0. onClick passes that status on to onModulePlay.
            if (module.isCurrentlyPlaying()) {

                nowPlayingFrame.setVisibility(View.VISIBLE);
                // Animated equalizer strips
                final FrameLayout frame1 = (FrameLayout) vi.findViewById(R.id.npani_strip1);
                final FrameLayout frame2 = (FrameLayout) vi.findViewById(R.id.npani_strip2);
                final FrameLayout frame3 = (FrameLayout) vi.findViewById(R.id.npani_strip3);
                final FrameLayout frame4 = (FrameLayout) vi.findViewById(R.id.npani_strip4);

                if (playState != null && playState == mpState.PLAYING) {
                    ibNextTrack.setVisibility(View.GONE);
                    ibPauseTrack.setVisibility(View.VISIBLE);
                    ibPauseTrack.setTag(R.id.module_status, 2);
                    // File is playing
                    final float fromYStrip1 = 1f, toYStrip1 = 0.4f;
                    final float fromYStrip2 = 0.85f, toYStrip2 = 0.5f;
                    final float fromYStrip3 = 0.85f, toYStrip3 = 0.5f;
                    final float fromYStrip4 = 1f, toYStrip4 = 0.5f;

                    // Each strip scales only vertically; pivot type 1 is
                    // Animation.RELATIVE_TO_SELF with pivot (0, 1), so the strips shrink toward
                    // their bottom edge like an equalizer.
                    Animation anim1 = new ScaleAnimation(1f, 1f, fromYStrip1, toYStrip1, 1, 0f, 1, 1f);
                    Animation anim2 = new ScaleAnimation(1f, 1f, fromYStrip2, toYStrip2, 1, 0f, 1, 1f);
                    Animation anim3 = new ScaleAnimation(1f, 1f, fromYStrip3, toYStrip3, 1, 0f, 1, 1f);
                    Animation anim4 = new ScaleAnimation(1f, 1f, fromYStrip4, toYStrip4, 1, 0f, 1, 1f);

                    // Strip 1 goes from full height to 40 % in 440 ms and back, an 880 ms cycle;
                    // strips 2 and 3 start 100 and 200 ms later so the bars move out of step, and
                    // strip 4 runs 500 ms so it drifts against the others.
                    anim1.setDuration(440);
                    anim2.setStartOffset(100);
                    anim2.setDuration(440);
                    anim3.setStartOffset(200);
                    anim3.setDuration(440);
                    anim4.setStartOffset(0);
                    anim4.setDuration(500);

                    // INFINITE with REVERSE makes each strip bounce between its two heights until
                    // the animation is cleared.
                    anim1.setRepeatCount(Animation.INFINITE);
                    anim1.setRepeatMode(Animation.REVERSE);
                    anim2.setRepeatCount(Animation.INFINITE);
                    anim2.setRepeatMode(Animation.REVERSE);
                    anim3.setRepeatCount(Animation.INFINITE);
                    anim3.setRepeatMode(Animation.REVERSE);
                    anim4.setRepeatCount(Animation.INFINITE);
                    anim4.setRepeatMode(Animation.REVERSE);

                    frame1.startAnimation(anim1);
                    frame2.startAnimation(anim2);
                    frame3.startAnimation(anim3);
                    frame4.startAnimation(anim4);
                } else {
                    // A paused current row clears animations started on an earlier bind of this
                    // view; otherwise the strips would keep moving.
                    frame1.clearAnimation();
                    frame2.clearAnimation();
                    frame3.clearAnimation();
                    frame4.clearAnimation();

                    ibNextTrack.setTag(R.id.module_status, 1);
                    ibPauseTrack.setVisibility(View.GONE);
                    ibNextTrack.setVisibility(View.VISIBLE);
                }
            } else {
                nowPlayingFrame.setVisibility(View.GONE);
                ibPauseTrack.setVisibility(View.GONE);
                ibNextTrack.setVisibility(View.VISIBLE);
                ibNextTrack.setTag(R.id.module_status, 0);
            }
        } else {
            // LIBRARY VIEW
            if (convertView == null)
                vi = inflater.inflate(R.layout.listitem_module, parent, false);
            else
                vi = convertView;

            rowLayout = (RelativeLayout) vi.findViewById(R.id.rlListitem);
            imageButton = (ImageButton) vi.findViewById(R.id.ibModuleInfo);
            titleView = (TextView) vi.findViewById(R.id.tvItemName);
            coverView = (ImageView) vi.findViewById(R.id.coverImage);

            final FrameLayout ownedFrame = (FrameLayout) vi.findViewById(R.id.ownedFrame);
            final FrameLayout selectedFrame = (FrameLayout) vi.findViewById(R.id.selectedFrame);
            final FrameLayout downloadingFrame = (FrameLayout) vi.findViewById(R.id.downloadingFrame);
            FrameLayout unselectedFrame = (FrameLayout) vi.findViewById(R.id.unselectedFrame);
            // Order Bubble
            final FrameLayout flOrderBubble = (FrameLayout) vi.findViewById(R.id.flOrderBubble);
            final TextView tfOrderNumber = (TextView) vi.findViewById(R.id.tvOrderNumber);
            // Duration
            final TextView tfDuration = (TextView) vi.findViewById(R.id.tvDuration);
            // Form
            final TextView tvForm = (TextView) vi.findViewById(R.id.tvForm);

            // The whole row opens the module; onClick matches rlListitem for this.
            rowLayout.setTag(R.id.module_pos, position);
            rowLayout.setOnClickListener(this);

            // DURATION
            tfDuration.setText(Helper.getMinTimeString(module.getDuration()));
            // FORM
            tvForm.setText(Helper.getFormString(module.getForm()));
            // Order Bubble
            if (module.getModulePosition() != null) {
                // The bubble shows the module's order position only when it has one; null hides
                // it.
                tfOrderNumber.setText(String.valueOf(module.getModulePosition()));
                flOrderBubble.setVisibility(View.VISIBLE);
            } else {
                flOrderBubble.setVisibility(View.GONE);
            }
            // OWNED FRAME AND DOWNLOADING
            int statusCode = module.getStatusCode();
            // Status 1 and 2 show the downloading frame, 3 hides both frames, and any other code
            // shows the owned frame.
            switch (statusCode) {
                case 1:
                case 2:
                    ownedFrame.setVisibility(View.GONE);
                    downloadingFrame.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    ownedFrame.setVisibility(View.GONE);
                    downloadingFrame.setVisibility(View.GONE);
                    break;
                default:
                    ownedFrame.setVisibility(View.VISIBLE);
                    downloadingFrame.setVisibility(View.GONE);
            }

            // SELECTED FRAME
            if (module.isSelectable()) {
                if (module.getEnabled() == 1 && fragmentType != FragmentType.PLAYLIST_MODULE) {
                    unselectedFrame.setVisibility(View.GONE);
                    selectedFrame.setVisibility(View.VISIBLE);
                } else {
                    unselectedFrame.setVisibility(View.VISIBLE);
                    selectedFrame.setVisibility(View.GONE);
                }
            } else {
                selectedFrame.setVisibility(View.GONE);
                unselectedFrame.setVisibility(View.GONE);
            }
        }

        // This is set after both branches because the info button exists in both layouts, as
        // ibModuleInfo or ibModuleInfoPl, and onClick treats the two alike.
        imageButton.setTag(R.id.module_pos, position);
        imageButton.setOnClickListener(this);

        // Modules without a cover get a placeholder from the faded_line_color resource; the themed
        // two-argument getDrawable exists only from API 21, so older devices use the
        // single-argument form.
        if (module.getCoverimg() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                coverView.setImageDrawable(activity.getResources().getDrawable(R.color.faded_line_color,null));
            else
                coverView.setImageDrawable(activity.getResources().getDrawable(R.color.faded_line_color));
        } else {
            coverView.setImageDrawable(module.getCoverimg());
        }

        // The title font is loaded from the app's assets on every bind.
        titleView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/plutoconditaliclight.otf"));

        // Showing module name
        titleView.setText(module.getName());

        return vi;
    }

    @Override
    public void onClick(View view) {
        // The position tag is unboxed to int, so every view reaching here must carry module_pos.
        // module_status stays an Integer because it is null on views without that tag, such as the
        // row and the info buttons.
        int module_pos = (int) view.getTag(R.id.module_pos);
        Integer module_status = (Integer) view.getTag(R.id.module_status);
        Module module = moduleList.get(module_pos);

        Log.d("kyo", "onClick modulelistadapter : " + module.getFilename());
        // Dispatch is by view id, so one listener serves the row, both info buttons and both
        // playback buttons; any other id is ignored.
        switch (view.getId()) {
            // LIBRARY VIEW
            case R.id.rlListitem:
                Log.d("kyo", "onClick Open Module");
                mClickListener.onModuleSelected(module, view);
                break;
            case R.id.ibModuleInfo:
            case R.id.ibModuleInfoPl:
                Log.d("kyo", "onClick Info Module");
                mClickListener.onModuleInfo(module, view);
                break;
            // PLAYLIST VIEW
            case R.id.ibNextTrack1:
            case R.id.ibPauseTrack:
                mClickListener.onModulePlay(module, view, module_status);
                Log.d("kyo", "onClick on Play MOdule");
                break;
        }
    }
}
