/*
 * Shows the details of one module: name, description, text, note, duration, form, an optional
 * price hint, a cover image and an optional preview-player toggle. The values come in through
 * newInstance arguments, are copied into fields in onCreate and are rendered by initGuiElements
 * during onCreateView. The host must implement OnFragmentInteractionListener; this fragment asks
 * it to set up, download or toggle the preview. If the preview mp3 is already on disk the player
 * is enabled at once, otherwise a download is requested. updateStatus refreshes the fields and
 * arguments from a module list, and the public setters update the toggle icon and the progress
 * bar.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.downloadtype;

import java.io.File;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ModuleDetail.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ModuleDetail#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ModuleDetail extends Fragment implements View.OnClickListener {

    // the fragment initialization parameters
    private static final String ARG_FILENAME = "mofilename";
    /**
     * Each value from newInstance is stored under one of these keys and read back in onCreate;
     * updateStatus rewrites most of them.
     */
    private static final String ARG_NAME = "moname";
    private static final String ARG_DURATION = "modur";
    private static final String ARG_DESC = "modesc";
    private static final String ARG_FORM = "moform";
    private static final String ARG_NOTE = "monote";
    private static final String ARG_TEXT = "motext";
    private static final String ARG_FRAGMENT_ID = "fragment_id";
    private static final String ARG_MODULE_ID = "module_id";
    private static final String ARG_MODULE_STATUS = "mostatus";
    private static final String ARG_SUB_STATUS = "substatus";
    private static final String ARG_SHOW_PREVIEW_PLAYER = "showPreviewPlayer";
    /**
     * Boxed types are filled in onCreate, where getInt yields 0 for any missing key. Without
     * arguments they stay null.
     */
    private Integer sub_status;
    /**
     * onCreate overwrites this with getBoolean, which defaults to false when the key is absent.
     */
    private boolean showPreviewPlayer = true;
    private Integer module_id;
    private Integer fragment_id;
    private Integer module_form;
    private Integer module_dur;
    private String module_txt;
    private String module_note;
    TextView itemDescription;
    TextView itemText;
    TextView tvForm;
    TextView tvItemNote;
    TextView tvDuration;
    TextView moduleName;
    Button downloadModule;
    LinearLayout noteBox, priceHintBox;
    ImageButton ibTogglePreview;
    FrameLayout flPreviewPlayer;
    ProgressBar previewPlayerProgress;
    ImageView previewCover;
    /**
     * Set only when the cover file exists. It is kept across view re-creations, so an image loaded
     * earlier is still shown later.
     */
    Drawable coverimg;
    /**
     * previewPlayerActive is true while the pause icon is shown, that is while playing.
     * previewPlayerEnabled is true once enablePreviewPlayer has run, and toggle clicks are ignored
     * until then.
     */
    boolean previewPlayerActive = false;
    boolean previewPlayerEnabled = false;
    private String module_desc;
    private String module_name;
    private String module_filename;
    private Integer module_status;

    private OnFragmentInteractionListener mListener;


    public ModuleDetail() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ModuleDetail.
     */
    public static ModuleDetail newInstance(int module_id, int fragment_id, String txt, String note, int form, String desc, int dur, String name, String filename, int status, int sub_status, boolean showPreviewPlayer) {
        // Every value goes into the arguments bundle, so the system can rebuild the fragment with
        // the same module data.
        ModuleDetail fragment = new ModuleDetail();
        Bundle args = new Bundle();
        args.putInt(ARG_MODULE_ID, module_id);
        args.putInt(ARG_FRAGMENT_ID, fragment_id);
        args.putString(ARG_TEXT, txt);
        args.putString(ARG_NOTE, note);
        args.putInt(ARG_FORM, form);
        args.putString(ARG_DESC, desc);
        args.putInt(ARG_DURATION, dur);
        args.putString(ARG_NAME, name);
        args.putString(ARG_FILENAME, filename);
        args.putInt(ARG_MODULE_STATUS, status);
        args.putInt(ARG_SUB_STATUS, sub_status);
        args.putBoolean(ARG_SHOW_PREVIEW_PLAYER, showPreviewPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The Integer fields are assigned through autoboxing from getInt.
            sub_status = getArguments().getInt(ARG_SUB_STATUS);
            module_id = getArguments().getInt(ARG_MODULE_ID);
            fragment_id = getArguments().getInt(ARG_FRAGMENT_ID);
            module_form = getArguments().getInt(ARG_FORM);
            module_dur = getArguments().getInt(ARG_DURATION);
            module_txt = getArguments().getString(ARG_TEXT);
            module_note = getArguments().getString(ARG_NOTE);
            module_desc = getArguments().getString(ARG_DESC);
            module_name = getArguments().getString(ARG_NAME);
            module_filename = getArguments().getString(ARG_FILENAME);
            module_status = getArguments().getInt(ARG_MODULE_STATUS);
            showPreviewPlayer = getArguments().getBoolean(ARG_SHOW_PREVIEW_PLAYER);
        }

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "CODE X1: Fragment Module Detail onSaveInstanceState ");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_module_detail, container, false);

        initGuiElements(view);
        return view;
    }

    //initializes gui elements of the inflated fragment view
    private void initGuiElements(View view) {

        moduleName = (TextView) view.findViewById(R.id.tvName);
        // The custom italic font is loaded from the assets on each view creation.
        Typeface regfont2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/plutoconditaliclight.otf");
        moduleName.setTypeface(regfont2);
        tvDuration = (TextView) view.findViewById(R.id.tvDuration);
        tvItemNote = (TextView) view.findViewById(R.id.tvItemNote);

        noteBox = (LinearLayout) view.findViewById(R.id.noteBox);
        priceHintBox = (LinearLayout) view.findViewById(R.id.price_hint_box);

        tvForm = (TextView) view.findViewById(R.id.tvForm);
        itemText = (TextView) view.findViewById(R.id.tvItemText);
        itemDescription = (TextView) view.findViewById(R.id.tvItemDescription);
        previewCover = (ImageView) view.findViewById(R.id.itemPreviewBg);

        itemText.setText(this.module_txt);
        itemDescription.setText(this.module_desc);
        moduleName.setText(this.module_name);
        flPreviewPlayer =  (FrameLayout) view.findViewById(R.id.flPreviewPlayer);
        ibTogglePreview =  (ImageButton) view.findViewById(R.id.ibTogglePreview);
        ibTogglePreview.setOnClickListener(this);
        previewPlayerProgress = (ProgressBar) view.findViewById(R.id.previewPlayerProgress);

        // price hint only outside fragment 992 and with sub status 0
        if (fragment_id != 992 && sub_status == 0 ) {
            priceHintBox.setVisibility(View.VISIBLE);
        } else {
            priceHintBox.setVisibility(View.GONE);
        }

        // show note in a box
        String note = this.module_note;
        // The note must be non-null here. An empty note hides the whole box instead of showing an
        // empty one.
        if (note.isEmpty()) {
            noteBox.setVisibility(View.GONE);
        } else {
            tvItemNote.setText(note);
            noteBox.setVisibility(View.VISIBLE);
        }


        // Helper turns the numeric duration and form codes into display strings.
        tvDuration.setText(Helper.getMinTimeString(module_dur));
        tvForm.setText(Helper.getFormString(module_form));

        // The toggle starts hidden and both flags are reset on each view build;
        // enablePreviewPlayer makes the toggle visible again.
        ibTogglePreview.setVisibility(View.GONE);
        previewPlayerEnabled = false;
        previewPlayerActive = false;
        flPreviewPlayer.setAlpha(1.0f);
        // load preview cover image in case it exists
        File coverFile = new File(getActivity().getApplicationContext().getFilesDir() + Helper.getPathForObject(cVal.MODULE, downloadtype.COVER, false)  +  module_filename+".jpg");
        if (coverFile.exists())
            this.coverimg = Drawable.createFromPath(coverFile.getPath());
        // Without a cover image a plain colour drawable is shown. The two-argument getDrawable
        // with a theme exists only from Lollipop onwards, so older versions use the
        // single-argument form.
        if (this.coverimg == null) {
            Drawable defaultCover;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                defaultCover = getActivity().getResources().getDrawable(R.color.faded_line_color, null);
            else
                defaultCover = getActivity().getResources().getDrawable(R.color.faded_line_color);
            previewCover.setImageDrawable(defaultCover);
        } else {
            previewCover.setImageDrawable(this.coverimg);
        }

        // The preview is played from its file; it is downloaded first when it is not on disk.
        if (showPreviewPlayer) {
            // The preview mp3 uses the same filename under the module preview path. When it is
            // missing, only the download is requested here and the toggle stays hidden.
            if (new File(getActivity().getFilesDir() + Helper.getPathForObject(cVal.MODULE, downloadtype.PREVIEW, false) + module_filename + ".mp3").exists())
                enablePreviewPlayer();
            else mListener.downloadModulePreview(module_id, module_filename);
        }
    }

    // returns the current id of this fragment
    public int getCurrentId() {
        // Returns -1 when no id was set, for example when the fragment had no arguments.
        if (module_id != null) {
            return module_id;
        } else {
            return -1;
        }
    }

    // returns the status of the shown module
    public int getModuleStatus() {

        // Returns the status code last set by onCreate or updateStatus.
        return this.module_status;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host cast is checked up front, so the listener calls elsewhere in the fragment rely
        // on it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Copies the data of the module whose id matches into the fields and the arguments, so a
     * rebuilt fragment keeps it. With no match nothing changes, and with several matches the last
     * one wins. Views already shown keep their text until the view is created again. sub_status,
     * fragment_id and the id itself are left as they are.
     */
    public void updateStatus(List<Module> list) {

        for (Module m: list) {
            // Integer.equals compares values, so a module with the same id matches even if it is a
            // different Integer instance.
            if (m.getId().equals(this.module_id)) {
                module_form = m.getForm();
                module_dur  = m.getDuration();
                module_txt  = m.getText();
                module_note  = m.getNote();
                module_desc  = m.getDescription();
                module_name  = m.getName();
                module_filename  =  m.getFilename();
                module_status  = m.getStatusCode();
                // The arguments are rewritten as well, so a fragment the system rebuilds reads the
                // updated data in onCreate.
                getArguments().putInt(ARG_FORM, module_form);
                getArguments().putInt(ARG_DURATION, module_dur);
                getArguments().putString(ARG_TEXT, module_txt);
                getArguments().putString(ARG_NOTE, module_note);
                getArguments().putString(ARG_DESC, module_desc);
                getArguments().putString(ARG_NAME, module_name);
                getArguments().putString(ARG_FILENAME, module_filename);
                getArguments().putInt(ARG_MODULE_STATUS, module_status);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Flips the state: if playing, status 1 shows the play icon; otherwise status 2 shows
        // pause. The host is then told the new state. For example, from stopped the status becomes
        // 2, previewPlayerActive becomes true and togglePreviewPlayer(true) is sent.
        if (v.getId() == R.id.ibTogglePreview && previewPlayerEnabled) {
            setPreviewPlayerStatus(previewPlayerActive ? 1 : 2);
            mListener.togglePreviewPlayer(previewPlayerActive);
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * setupPreviewPlayer is called from enablePreviewPlayer, downloadModulePreview from
         * initGuiElements when the file is missing, and togglePreviewPlayer from onClick.
         */
        void setupPreviewPlayer(int module_id, String filename);
        void resetPreviewPlayer();
        void downloadModulePreview(int module_id, String filename);
        void togglePreviewPlayer(boolean start);

    }

    /**
     * The host sets up the player before the toggle becomes usable, and the toggle then starts on
     * the play icon.
     */
    public void enablePreviewPlayer() {
        mListener.setupPreviewPlayer(module_id, module_filename);
        previewPlayerEnabled = true;
        setPreviewPlayerStatus(1);
    }

    /**
     * 1 shows the play icon (stopped or paused), 2 the pause icon (playing).
     */
    public void setPreviewPlayerStatus(int status) {
        // Any value other than 2 counts as not playing. Each call makes the toggle visible.
        previewPlayerActive = status == 2;
        ibTogglePreview.setImageResource(previewPlayerActive ? R.drawable.pause_white_static : R.drawable.play_full);
        ibTogglePreview.setVisibility(View.VISIBLE);
    }

    public void setPreviewProgress(int percent) {
        // The percent value goes to the bar unchanged, so the bar's own maximum sets the scale.
        previewPlayerProgress.setProgress(percent);
    }
}
