package de.jalviria.subliminal.fragments;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.utils.cVal;

/**
 * Navigation menu; its host handles the chosen item.
 */
public class NavMenu extends Fragment {

    public interface OnMenuListener {
        void navItemSelected(cVal val);
    }
}
