/*
 * Draws a five-button footer menu and reports which button was tapped, by view id, to the hosting
 * activity through OnMenuListener. newInstance stores a menu id in the arguments, onCreate reads
 * it back, and initGuiElements uses it to show that button's filled icon and the outline icons for
 * the rest. The host can later call setupFooterIcons to move the highlight, or activatePlayButton
 * to switch the third button between a play icon and its playlist icon. Both public methods use
 * fields that are only set once the view is created.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;

public class FooterMenu extends Fragment implements View.OnClickListener {
    ImageButton ibMenu1;
    ImageButton ibMenu2;
    ImageButton ibMenu3;
    ImageButton ibMenu4;
    ImageButton ibMenu5;
    Drawable DrMenu1;
    Drawable DrMenu2;
    Drawable DrMenu3;
    Drawable DrMenu4;
    Drawable DrMenu5;
    Drawable DrMenu1_full;
    Drawable DrMenu2_full;
    Drawable DrMenu3_full;
    Drawable DrMenu4_full;
    Drawable DrMenu5_full;
    Drawable DrMenuPlay_full;
    Drawable DrMenuReady_full;

    /**
     * Holds the last value passed to activatePlayButton; the icon is chosen from it right after it
     * is set.
     */
    boolean playButtonActive = false;

    private OnMenuListener mListener;

    private static final String ARG_MENU_ID = "menu_id";
    /**
     * Left null when the fragment has no arguments, which makes initGuiElements take its fallback
     * branch.
     */
    private Integer menu_id;

    public interface OnMenuListener {
        void menuItemSelected(int viewID);
    }

    public FooterMenu() {
        // Required empty public constructor
    }

    /**
     * menu_id must be non-null, because putInt takes a primitive int and unboxing a null Integer
     * throws. Storing it in the arguments Bundle lets it survive when the framework recreates the
     * fragment.
     */
    public static FooterMenu newInstance(Integer menu_id){
        FooterMenu frag = new FooterMenu();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MENU_ID, menu_id);
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt autoboxes into menu_id, so once the argument is present the field is never
            // null.
            menu_id = getArguments().getInt(ARG_MENU_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_footer_menu, container, false);
        initGuiElements(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMenuListener) {
            mListener = (OnMenuListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Passes the raw view id (R.id.ibMenu1 to ibMenu5), so the host has to compare it with
        // those R.id values, not with the 1 to 5 numbers used by setupFooterIcons.
        mListener.menuItemSelected(v.getId());

    }

    /**
     * Only affects the third button. false restores DrMenu3_full, not the outline DrMenu3, so
     * after this call the third button always shows a filled icon.
     */
    public void activatePlayButton(boolean status){
        playButtonActive = status;
        if (playButtonActive){
            ibMenu3.setImageDrawable(DrMenuPlay_full);
        } else {
            ibMenu3.setImageDrawable(DrMenu3_full);
        }
    }

    /**
     * Resets all five buttons to outline icons, then fills only the one chosen by menuID. Example:
     * menuID 4 gives ibMenu4 DrMenu4_full and outlines on buttons 1, 2, 3 and 5. Any value outside
     * 1 to 5 leaves all five outlined. This also undoes an earlier activatePlayButton(true).
     */
    public void setupFooterIcons(int menuID) {
        ibMenu1.setImageDrawable(DrMenu1);
        ibMenu2.setImageDrawable(DrMenu2);
        ibMenu3.setImageDrawable(DrMenu3);
        ibMenu4.setImageDrawable(DrMenu4);
        ibMenu5.setImageDrawable(DrMenu5);

        switch (menuID) {
            case 1:
                ibMenu1.setImageDrawable(DrMenu1_full);
                break;
            case 2:
                ibMenu2.setImageDrawable(DrMenu2_full);
                break;
            case 3:
                ibMenu3.setImageDrawable(DrMenu3_full);
                break;
            case 4:
                ibMenu4.setImageDrawable(DrMenu4_full);
                break;
            case 5:
                // The last case needs no break because nothing follows it in the switch.
                ibMenu5.setImageDrawable(DrMenu5_full);
        }
    }

    private void initGuiElements(View view){
        ibMenu1 = (ImageButton) view.findViewById(R.id.ibMenu1);
        ibMenu2 = (ImageButton) view.findViewById(R.id.ibMenu2);
        ibMenu3 = (ImageButton) view.findViewById(R.id.ibMenu3);
        ibMenu4 = (ImageButton) view.findViewById(R.id.ibMenu4);
        ibMenu5 = (ImageButton) view.findViewById(R.id.ibMenu5);

        ibMenu1.setOnClickListener(this);
        ibMenu2.setOnClickListener(this);
        ibMenu3.setOnClickListener(this);
        ibMenu4.setOnClickListener(this);
        ibMenu5.setOnClickListener(this);

        // Every drawable is loaded before the icon selection below, since setupFooterIcons reads
        // them without checking for null.
        DrMenu1 = getActivity().getResources().getDrawable(R.drawable.settings);
        DrMenu2 = getActivity().getResources().getDrawable(R.drawable.discover);
        DrMenu3 = getActivity().getResources().getDrawable(R.drawable.playlist);
        DrMenu4 = getActivity().getResources().getDrawable(R.drawable.info);
        DrMenu5 = getActivity().getResources().getDrawable(R.drawable.support);

        DrMenu1_full = getActivity().getResources().getDrawable(R.drawable.settings_full);
        DrMenu2_full = getActivity().getResources().getDrawable(R.drawable.discover_full);
        DrMenu3_full = getActivity().getResources().getDrawable(R.drawable.playlist_full);
        DrMenu4_full = getActivity().getResources().getDrawable(R.drawable.info_full);
        DrMenu5_full = getActivity().getResources().getDrawable(R.drawable.support_full);
        DrMenuPlay_full = getActivity().getResources().getDrawable(R.drawable.play_full);

            // With no menu id, the third button shows its filled playlist icon and the others
            // their outlines, the same result as setupFooterIcons(3).
            if (menu_id != null) {
                setupFooterIcons(menu_id);
            }else{
            ibMenu1.setImageDrawable(DrMenu1);
            ibMenu2.setImageDrawable(DrMenu2);
            ibMenu3.setImageDrawable(DrMenu3_full);
            ibMenu4.setImageDrawable(DrMenu4);
            ibMenu5.setImageDrawable(DrMenu5);
            }
    }
}
