/*
 * Shows a list of 25 collapsible FAQ entries, each a button paired with a LinearLayout panel, plus
 * a newsletter box and some text views with clickable links. onAttach stores the host as an
 * OnInfoListener, onCreateView builds the view through initGuiElements and then notifies the host,
 * and onClick maps the clicked button id to its panel and calls toggle. Every panel starts hidden,
 * and its button's left drawable switches between a right and a down arrow as it opens and closes.
 * hideNewsletterBox and the click handling depend on the view fields that only initGuiElements
 * fills.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;

import java.util.HashMap;
import java.util.Map;

public class Faq extends Fragment implements View.OnClickListener {
    //DECLARERATION SECTION FAQs
    LinearLayout expFaq1;
    /**
     * Each faqButtonN opens and closes the expFaqN panel with the same number; onClick ties the
     * two together by matching R.id values.
     */
    Button faqButton1;
    LinearLayout expFaq2;
    Button faqButton2;
    LinearLayout expFaq3;
    Button faqButton3;
    LinearLayout expFaq4;
    Button faqButton4;
    LinearLayout expFaq5;
    Button faqButton5;
    LinearLayout expFaq6;
    Button faqButton6;
    LinearLayout expFaq7;
    Button faqButton7;
    LinearLayout expFaq8;
    Button faqButton8;
    LinearLayout expFaq9;
    Button faqButton9;
    LinearLayout expFaq10;
    Button faqButton10;
    LinearLayout expFaq11;
    Button faqButton11;
    LinearLayout expFaq12;
    Button faqButton12;
    LinearLayout expFaq13;
    Button faqButton13;
    LinearLayout expFaq14;
    Button faqButton14;
    LinearLayout expFaq15;
    Button faqButton15;
    LinearLayout expFaq16;
    Button faqButton16;
    TextView faqtxtv16;
    LinearLayout expFaq17;
    Button faqButton17;
    TextView faqtxtv17;
    LinearLayout expFaq18;
    Button faqButton18;
    TextView faqtxtv18;
    LinearLayout expFaq19;
    Button faqButton19;
    LinearLayout expFaq20;
    Button faqButton20;
    LinearLayout expFaq21;
    Button faqButton21;
    LinearLayout expFaq22;
    Button faqButton22;
    LinearLayout expFaq23;
    Button faqButton23;
    LinearLayout expFaq24;
    Button faqButton24;
    LinearLayout expFaq25;
    Button faqButton25;
    /**
     * Loaded once per view creation in initGuiElements and shared by all buttons: imgright marks a
     * closed panel, imgdown an open one.
     */
    Drawable imgright;
    Drawable imgdown;


    TextView tvImpressum;
    TextView tvDatenschutz;
    TextView tvWebsite;
    /**
     * Hidden only by hideNewsletterBox; initGuiElements does not change its visibility, so it
     * shows whatever the layout sets.
     */
    LinearLayout newsletterBox;

    Map<View, View> faqPairs = new HashMap<View, View>();

    /**
     * Set in onAttach and cleared in onDetach, so it holds the host only while the fragment is
     * attached.
     */
    private OnInfoListener mListener;

    /**
     * The host implements this. onInfoFragmentResume is called each time the view is built, and
     * openURL is the same kind of URL callback that the other fragments use.
     */
    public interface OnInfoListener{
        void onInfoFragmentResume();
        void openURL(String url);
    }

    /**
     * Kept empty and public because the fragment framework recreates fragments through a
     * no-argument constructor.
     */
    public Faq(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        initGuiElements(view);
        // Runs after initGuiElements, so the host is told only once every field is set, and can
        // call hideNewsletterBox right away. It runs on every view creation, including after the
        // fragment returns from the back stack, not just the first time.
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
    public void onClick(View v) {
        // Uses the clicked view's id to choose the panel. A click from any view without a case
        // here does nothing. A new FAQ entry needs its own field pair, a case here and its own
        // setup in initGuiElements.
        switch(v.getId()){
            case R.id.faqButton1 :
                toggle(expFaq1,faqButton1);    break;
            case R.id.faqButton2 :
                toggle(expFaq2,faqButton2);    break;
            case R.id.faqButton3 :
                toggle(expFaq3,faqButton3);    break;
            case R.id.faqButton4 :
                toggle(expFaq4,faqButton4);    break;
            case R.id.faqButton5 :
                toggle(expFaq5,faqButton5);    break;
            case R.id.faqButton6 :
                toggle(expFaq6,faqButton6);    break;
            case R.id.faqButton7 :
                toggle(expFaq7,faqButton7);    break;
            case R.id.faqButton8 :
                toggle(expFaq8,faqButton8);    break;
            case R.id.faqButton9 :
                toggle(expFaq9,faqButton9);    break;
            case R.id.faqButton10 :
                toggle(expFaq10,faqButton10);    break;
            case R.id.faqButton11 :
                toggle(expFaq11,faqButton11);    break;
            case R.id.faqButton12 :
                toggle(expFaq12,faqButton12);    break;
            case R.id.faqButton13 :
                toggle(expFaq13,faqButton13);    break;
            case R.id.faqButton14 :
                toggle(expFaq14,faqButton14);    break;
            case R.id.faqButton15 :
                toggle(expFaq15,faqButton15);    break;
            case R.id.faqButton16 :
                toggle(expFaq16,faqButton16);    break;
            case R.id.faqButton17 :
                toggle(expFaq17,faqButton17);    break;
            case R.id.faqButton18 :
                toggle(expFaq18,faqButton18);    break;
            case R.id.faqButton19 :
                toggle(expFaq19,faqButton19);    break;
            case R.id.faqButton20 :
                toggle(expFaq20,faqButton20);    break;
            case R.id.faqButton21 :
                toggle(expFaq21,faqButton21);    break;
            case R.id.faqButton22 :
                toggle(expFaq22,faqButton22);    break;
            case R.id.faqButton23 :
                toggle(expFaq23,faqButton23);    break;
            case R.id.faqButton24 :
                toggle(expFaq24,faqButton24);    break;
            case R.id.faqButton25 :
                toggle(expFaq25,faqButton25);    break;
        }
    }

    /**
     * Inverts the panel's visibility and updates the arrow to match. Example: expFaq3 starts GONE,
     * so the first click on faqButton3 makes it VISIBLE and sets imgdown, and a second click sets
     * it back to GONE with imgright. Any state other than VISIBLE, INVISIBLE included, counts as
     * closed and opens the panel. Passing null for either drawable slot clears that side's
     * drawable.
     */
    private void toggle(View v, Button buttonID){
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
            // Only the left drawable is set. The three null slots clear any top, right or bottom
            // drawable the button had in the layout.
            buttonID.setCompoundDrawablesWithIntrinsicBounds(imgright,null,null,null);
        } else {
            v.setVisibility(View.VISIBLE);
            buttonID.setCompoundDrawablesWithIntrinsicBounds(imgdown,null,null,null);
        }
    }

    /**
     * Only valid after onCreateView has run initGuiElements; before that, or for a fragment whose
     * view was never built, newsletterBox is null.
     */
    public void hideNewsletterBox(){
        newsletterBox.setVisibility(View.GONE);
    }

    private void initGuiElements(View view){

        // Both arrows must be loaded before any click, since toggle reads them without checking
        // for null. getContext is non-null here because this runs from onCreateView while the
        // fragment is attached.
        imgright = getContext().getResources().getDrawable(R.drawable.arrow_right_filled);
        imgdown = getContext().getResources().getDrawable(R.drawable.arrow_down_filled);
        newsletterBox = (LinearLayout) view.findViewById(R.id.newsletterBox);
        // Every panel is forced to GONE whatever the layout says, so each entry starts closed each
        // time the view is rebuilt. Open and closed state is not saved across view recreation.
        expFaq1 = (LinearLayout) view.findViewById(R.id.expFaq1);
        expFaq1.setVisibility(View.GONE);
        faqButton1 = (Button) view.findViewById(R.id.faqButton1);
        // All 25 buttons share this fragment as their listener, and onClick tells them apart by
        // id.
        faqButton1.setOnClickListener(this);
        expFaq2 = (LinearLayout) view.findViewById(R.id.expFaq2);
        expFaq2.setVisibility(View.GONE);
        faqButton2 = (Button) view.findViewById(R.id.faqButton2);
        faqButton2.setOnClickListener(this);
        expFaq3 = (LinearLayout) view.findViewById(R.id.expFaq3);
        expFaq3.setVisibility(View.GONE);
        faqButton3 = (Button) view.findViewById(R.id.faqButton3);
        faqButton3.setOnClickListener(this);
        expFaq4 = (LinearLayout) view.findViewById(R.id.expFaq4);
        expFaq4.setVisibility(View.GONE);
        faqButton4 = (Button) view.findViewById(R.id.faqButton4);
        faqButton4.setOnClickListener(this);
        expFaq5 = (LinearLayout) view.findViewById(R.id.expFaq5);
        expFaq5.setVisibility(View.GONE);
        faqButton5 = (Button) view.findViewById(R.id.faqButton5);
        faqButton5.setOnClickListener(this);
        expFaq6 = (LinearLayout) view.findViewById(R.id.expFaq6);
        expFaq6.setVisibility(View.GONE);
        faqButton6 = (Button) view.findViewById(R.id.faqButton6);
        faqButton6.setOnClickListener(this);
        expFaq7 = (LinearLayout) view.findViewById(R.id.expFaq7);
        expFaq7.setVisibility(View.GONE);
        faqButton7 = (Button) view.findViewById(R.id.faqButton7);
        faqButton7.setOnClickListener(this);
        expFaq8 = (LinearLayout) view.findViewById(R.id.expFaq8);
        expFaq8.setVisibility(View.GONE);
        faqButton8 = (Button) view.findViewById(R.id.faqButton8);
        faqButton8.setOnClickListener(this);
        expFaq9 = (LinearLayout) view.findViewById(R.id.expFaq9);
        expFaq9.setVisibility(View.GONE);
        faqButton9 = (Button) view.findViewById(R.id.faqButton9);
        faqButton9.setOnClickListener(this);
        expFaq10 = (LinearLayout) view.findViewById(R.id.expFaq10);
        expFaq10.setVisibility(View.GONE);
        faqButton10 = (Button) view.findViewById(R.id.faqButton10);
        faqButton10.setOnClickListener(this);
        expFaq11 = (LinearLayout) view.findViewById(R.id.expFaq11);
        expFaq11.setVisibility(View.GONE);
        faqButton11 = (Button) view.findViewById(R.id.faqButton11);
        faqButton11.setOnClickListener(this);
        expFaq12 = (LinearLayout) view.findViewById(R.id.expFaq12);
        expFaq12.setVisibility(View.GONE);
        faqButton12 = (Button) view.findViewById(R.id.faqButton12);
        faqButton12.setOnClickListener(this);
        expFaq13 = (LinearLayout) view.findViewById(R.id.expFaq13);
        expFaq13.setVisibility(View.GONE);
        faqButton13 = (Button) view.findViewById(R.id.faqButton13);
        faqButton13.setOnClickListener(this);
        expFaq14 = (LinearLayout) view.findViewById(R.id.expFaq14);
        expFaq14.setVisibility(View.GONE);
        faqButton14 = (Button) view.findViewById(R.id.faqButton14);
        faqButton14.setOnClickListener(this);
        expFaq15 = (LinearLayout) view.findViewById(R.id.expFaq15);
        expFaq15.setVisibility(View.GONE);
        faqButton15 = (Button) view.findViewById(R.id.faqButton15);
        faqButton15.setOnClickListener(this);
        expFaq16 = (LinearLayout) view.findViewById(R.id.expFaq16);
        expFaq16.setVisibility(View.GONE);
        faqButton16 = (Button) view.findViewById(R.id.faqButton16);
        faqButton16.setOnClickListener(this);
        expFaq17 = (LinearLayout) view.findViewById(R.id.expFaq17);
        expFaq17.setVisibility(View.GONE);
        faqButton17 = (Button) view.findViewById(R.id.faqButton17);
        faqButton17.setOnClickListener(this);
        expFaq18 = (LinearLayout) view.findViewById(R.id.expFaq18);
        expFaq18.setVisibility(View.GONE);
        faqButton18 = (Button) view.findViewById(R.id.faqButton18);
        faqButton18.setOnClickListener(this);
        expFaq19 = (LinearLayout) view.findViewById(R.id.expFaq19);
        expFaq19.setVisibility(View.GONE);
        faqButton19 = (Button) view.findViewById(R.id.faqButton19);
        faqButton19.setOnClickListener(this);
        expFaq20 = (LinearLayout) view.findViewById(R.id.expFaq20);
        expFaq20.setVisibility(View.GONE);
        faqButton20 = (Button) view.findViewById(R.id.faqButton20);
        faqButton20.setOnClickListener(this);
        expFaq21 = (LinearLayout) view.findViewById(R.id.expFaq21);
        expFaq21.setVisibility(View.GONE);
        faqButton21 = (Button) view.findViewById(R.id.faqButton21);
        faqButton21.setOnClickListener(this);
        expFaq22 = (LinearLayout) view.findViewById(R.id.expFaq22);
        expFaq22.setVisibility(View.GONE);
        faqButton22 = (Button) view.findViewById(R.id.faqButton22);
        faqButton22.setOnClickListener(this);
        expFaq23 = (LinearLayout) view.findViewById(R.id.expFaq23);
        expFaq23.setVisibility(View.GONE);
        faqButton23 = (Button) view.findViewById(R.id.faqButton23);
        faqButton23.setOnClickListener(this);
        expFaq24 = (LinearLayout) view.findViewById(R.id.expFaq24);
        expFaq24.setVisibility(View.GONE);
        faqButton24 = (Button) view.findViewById(R.id.faqButton24);
        faqButton24.setOnClickListener(this);
        expFaq25 = (LinearLayout) view.findViewById(R.id.expFaq25);
        expFaq25.setVisibility(View.GONE);
        faqButton25 = (Button) view.findViewById(R.id.faqButton25);
        faqButton25.setOnClickListener(this);

        // Entries 16, 17 and 18 keep their text views as fields, while 4 and 24 below are used
        // only inside this method.
        faqtxtv16 = (TextView) view.findViewById(R.id.faqtxtv16);
        faqtxtv17 = (TextView) view.findViewById(R.id.faqtxtv17);
        faqtxtv18 = (TextView) view.findViewById(R.id.faqtxtv18);
        TextView faqtxtv4 = (TextView) view.findViewById(R.id.faqtxtv4);
        TextView faqtxtv24 = (TextView) view.findViewById(R.id.faqtxtv24);

        // Text is set from resources in code rather than left to the layout; getText keeps span
        // styling, which the link handling below needs.
        faqtxtv16.setText(getActivity().getResources().getText(R.string.faqtxt16));
        faqtxtv17.setText(getActivity().getResources().getText(R.string.faqtxt17));
        faqtxtv18.setText(getActivity().getResources().getText(R.string.faqtxt18));
        faqtxtv4.setText(getActivity().getResources().getText(R.string.faqtxt4));
        faqtxtv24.setText(getActivity().getResources().getText(R.string.faqtxt24));

        // LinkMovementMethod makes link spans in these two texts respond to taps. The other text
        // views set here show their links, if any, but taps on them do nothing.
        faqtxtv16.setMovementMethod(LinkMovementMethod.getInstance());
        faqtxtv24.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
