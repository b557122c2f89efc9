/*
 * Shows an about screen: the first text view is filled from a string resource, and a button asks
 * the hosting activity to open a fixed store page. The host must implement OnFragmentListener;
 * onAttach stores it as mListener and onDetach clears it, so button clicks are only forwarded
 * while the fragment is attached.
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

public class Aboutus extends Fragment implements View.OnClickListener {

    private OnFragmentListener mListener;

    TextView aboutustext1;
    TextView aboutustext2;
    TextView aboutustext3;
    Button button_appstore;


    public Aboutus() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_aboutus, container, false);
        initGuiElements(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so a host without openURL is caught when the fragment is
        // added rather than on the first button click.
        if (context instanceof OnFragmentListener) {
            mListener = (OnFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Works because onAttach runs before onCreateView wires the button, so mListener is set
        // whenever a click can arrive.
        mListener.openURL("https://play.google.com/store/apps/details?id=com.example.app");
    }

    public interface OnFragmentListener {
        void openURL(String url);
    }


    private void initGuiElements(View view) {
        aboutustext1 = (TextView) view.findViewById(R.id.aboutustext1);
        // getText returns a CharSequence, so any styling in the string resource is kept on screen.
        aboutustext1.setText(getActivity().getResources().getText(R.string.infoText));

        button_appstore = (Button) view.findViewById(R.id.bLoadApp);
        button_appstore.setOnClickListener(this);
    }
}
