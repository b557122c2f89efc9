/*
 * Shows an information menu whose six buttons each forward to the hosting activity through
 * OnInfoListener, which onAttach requires the host to implement. onCreateView inflates the layout
 * and binds and wires the buttons in initGuiElements. It then tells the host through
 * onInfoFragmentResume that the screen was built. onClick maps each button id either to a
 * navigation call or to openURL with a fixed web address.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;

public class Info extends Fragment implements View.OnClickListener{

    Drawable imgup;
    Drawable imgdown;

    Button bInfoLinkIntro;

    Button bInfoLinkFaq;
    LinearLayout expFaq1, expFaq2, expFaq3;

    Button bInfoLinkAgb;
    Button bInfoLinkAboutUs;
    Button bInfoLinkDatenschutz;
    Button bInfoLinkImpressum;

    /**
     * Set in onAttach and cleared in onDetach; onAttach runs before onCreateView, so the notice
     * sent from onCreateView finds it set.
     */
    private OnInfoListener mListener;

    public Info() {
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
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        initGuiElements(view);

        // Sent each time the view is created, not from onResume, so the host hears of it only when
        // the layout is built.
        mListener.onInfoFragmentResume();

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInfoListener) {
            mListener = (OnInfoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                                               + " must implement OnInfoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view)
    {
        // Three buttons navigate to other screens through the host and three ask it to open a web
        // page; any other id does nothing.
        switch(view.getId()){
            case R.id.bInfoLinkIntro:
                mListener.showIntroFragment();
                break;
            case R.id.bInfoLinkFaq:
                mListener.showFaqFragment();
                break;
            case R.id.bInfoLinkDatenschutz:
                mListener.openURL("https://app.example/datenschutz");
                break;
            case R.id.bInfoLinkAgb:
                mListener.openURL("https://app.example/nutzungsbedingungen");
                break;
            case R.id.bInfoLinkImpressum:
                mListener.openURL("https://app.example/impressum");
                break;
            case R.id.bInfoLinkAboutUs:
                mListener.showAboutUsFragment();
                break;
        }
    }


    /**
     * Opens a view that is not VISIBLE (INVISIBLE counts as closed) or hides a visible one as
     * GONE, and sets the button's right-hand drawable to match: imgup when opened, imgdown when
     * closed.
     */
    private void toggle(View tmpView, Button tmpButton){
        if(tmpView.getVisibility() != View.VISIBLE){
            tmpView.setVisibility(View.VISIBLE);
            tmpButton.setCompoundDrawablesWithIntrinsicBounds (null, null, imgup, null);
        }else{
            tmpView.setVisibility(View.GONE);
            tmpButton.setCompoundDrawablesWithIntrinsicBounds (null, null, imgdown, null);
        }
    }

    /**
     * The casts require each id to be a Button in fragment_info; all six share this fragment as
     * their click listener, so onClick tells them apart by id.
     */
    private void initGuiElements(View view)
    {
        bInfoLinkIntro = (Button)view.findViewById(R.id.bInfoLinkIntro);
        bInfoLinkFaq = (Button)view.findViewById(R.id.bInfoLinkFaq);
        bInfoLinkAgb =  (Button)view.findViewById(R.id.bInfoLinkAgb);
        bInfoLinkAboutUs =  (Button)view.findViewById(R.id.bInfoLinkAboutUs);
        bInfoLinkDatenschutz =  (Button)view.findViewById(R.id.bInfoLinkDatenschutz);
        bInfoLinkImpressum =  (Button)view.findViewById(R.id.bInfoLinkImpressum);

        bInfoLinkIntro.setOnClickListener(this);
        bInfoLinkAboutUs.setOnClickListener(this);
        bInfoLinkFaq.setOnClickListener(this);
        bInfoLinkAgb.setOnClickListener(this);
        bInfoLinkDatenschutz.setOnClickListener(this);
        bInfoLinkImpressum.setOnClickListener(this);

    }


    //Listener Interfaces
    //All Listeners MUST implement this interface
    public interface OnInfoListener
    {
        public void showFaqFragment();
        public void showIntroFragment();
        public void showAboutUsFragment();

        public void openURL(String url);

        /**
         * Called from onCreateView once the view has been built.
         */
        public void onInfoFragmentResume();
    }
}
