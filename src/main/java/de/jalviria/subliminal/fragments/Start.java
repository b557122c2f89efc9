/*
 * Terms screen with two text links and an accept button, all routed through one onClick that
 * switches on the view id. Each link asks the host to open a web page via openURL, and the button
 * calls userAgreeStartApp. The host is stored in onAttach and dropped in onDetach, so clicks reach
 * it only while the fragment is attached.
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
 * Terms screen shown on first start. Accepting starts the app through OnStartListener.
 */
public class Start extends Fragment implements View.OnClickListener {

    /**
     * Kept as fields only to register the click listener; the shared onClick tells them apart by
     * id.
     */
    TextView tvStartAgb, tvStartDatenschutz;
    Button bAcceptStart;
    private OnStartListener mListener;

    public interface OnStartListener {
        void userAgreeStartApp();

        void openURL(String url);
    }

    public Start() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start, container, false);
        tvStartAgb = (TextView) view.findViewById(R.id.tvStartAgb);
        tvStartDatenschutz = (TextView) view.findViewById(R.id.tvStartDatenschutz);
        bAcceptStart = (Button) view.findViewById(R.id.bAcceptStart);
        tvStartAgb.setOnClickListener(this);
        tvStartDatenschutz.setOnClickListener(this);
        bAcceptStart.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnStartListener) {
            mListener = (OnStartListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnStartListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the three views registered in onCreateView send clicks here; any other id falls
        // through without action.
        switch (v.getId()) {
            case R.id.tvStartAgb:
                mListener.openURL("https://app.example/nutzungsbedingungen");
                break;
            case R.id.tvStartDatenschutz:
                mListener.openURL("https://app.example/datenschutz");
                break;
            // Accepting is handed to the host; this fragment stores nothing about the consent
            // itself.
            case R.id.bAcceptStart:
                mListener.userAgreeStartApp();
                break;
        }
    }
}
