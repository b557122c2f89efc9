/*
 * Inflates the splash layout and nothing else. It takes no arguments, has no host callback and
 * handles no clicks, so showing and removing it is left to whatever adds the fragment.
 */
package de.jalviria.subliminal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;

/**
 * Shows the logo while the introduction waits.
 */
public class SplashFragment extends Fragment {

    public SplashFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
