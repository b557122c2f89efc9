/*
 * Shows a status text and one button under a module's detail, both chosen by the locked flag. A
 * click asks the host either to show the premium screen or to download the module. The module id
 * and flag travel through the arguments Bundle set by newInstance and are read back in onCreate.
 * The host is captured in onAttach and cleared in onDetach.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;

/**
 * Bar under a module's detail: a locked module offers premium, an unlocked one its download.
 */
public class ModuleStatus extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance and onCreate; both must use the same strings.
     */
    private static final String ARG_MODULE_ID = "module_id";
    private static final String ARG_LOCKED = "locked";
    private int moduleId;
    private boolean locked;
    TextView tvModuleStatus;
    Button bModuleStatus;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void showGetPremiumFragment();

        void downloadModule(int id);
    }

    public ModuleStatus() {
        // Required empty public constructor
    }

    /**
     * Use this instead of the constructor. The framework recreates fragments through the empty
     * constructor and restores only the arguments, so the values must live there and not in
     * fields.
     */
    public static ModuleStatus newInstance(int moduleId, boolean locked) {
        ModuleStatus fragment = new ModuleStatus();
        Bundle args = new Bundle();
        args.putInt(ARG_MODULE_ID, moduleId);
        args.putBoolean(ARG_LOCKED, locked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as with the bare constructor, moduleId stays 0 and locked stays
        // false, so the button offers a download.
        if (getArguments() != null) {
            moduleId = getArguments().getInt(ARG_MODULE_ID);
            locked = getArguments().getBoolean(ARG_LOCKED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_module_status, container, false);
        tvModuleStatus = (TextView) view.findViewById(R.id.tvModuleStatus);
        bModuleStatus = (Button) view.findViewById(R.id.bModuleStatus);
        tvModuleStatus.setText(locked ? R.string.moduleLocked : R.string.moduleNotDownloaded);
        bModuleStatus.setText(locked ? R.string.premium_purchase_btn : R.string.downloadModule);
        bModuleStatus.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Uses the same flag that chose the texts in onCreateView, so the label and the action
        // always agree.
        if (locked) mListener.showGetPremiumFragment();
        else mListener.downloadModule(moduleId);
    }
}
