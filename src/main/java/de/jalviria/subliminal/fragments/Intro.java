/*
 * Inflates the introduction layout and, each time its view is created, tells the host activity
 * through OnInfoListener. The host is captured in onAttach and released in onDetach, so the
 * callback in onCreateView relies on onAttach having run first.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;

/**
 * Introduction to the app, opened from the info menu.
 */
public class Intro extends Fragment {

    /**
     * The host activity, set in onAttach and set back to null in onDetach, so it is non-null only
     * while the fragment is attached.
     */
    private OnInfoListener mListener;

    public interface OnInfoListener {
        void onInfoFragmentResume();
    }

    public Intro() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        // Runs on every view creation, so the host is told again whenever the view is recreated,
        // not only on first display.
        mListener.onInfoFragmentResume();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInfoListener) {
            mListener = (OnInfoListener) context;
        } else {
            // Fails at attach time, so a host without the interface is caught at once rather than
            // at the first callback.
            throw new RuntimeException(context.toString() + " must implement OnInfoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
