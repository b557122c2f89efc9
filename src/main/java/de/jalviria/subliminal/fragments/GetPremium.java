/*
 * Shows a premium purchase screen with monthly, yearly and lifetime options and reports the user's
 * choice to the hosting activity. The two free-trial flags arrive through the argument bundle
 * built by newInstance and are read in onCreate. onCreateView inflates the layout, and
 * initGuiElements binds the views, wires the listeners and selects the yearly option through
 * updateGUI. Taps on an option go through onTouch for press shading and through onClick, which
 * selects the option via updateGUI. The purchase and close buttons forward to the
 * OnPremiumListener that onAttach requires the host to implement, passing on the choice held in
 * selectedPremiumVersion.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.makeramen.roundedimageview.RoundedImageView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;

import java.util.HashMap;
import java.util.Map;

public class GetPremium
        extends Fragment
        implements View.OnClickListener,
                   View.OnTouchListener

{

    /**
     * Bundle keys that newInstance writes and onCreate reads, so both sides must use the same
     * constants.
     */
    private final static String MONTHLY_TRIAL = "MONTHLY_TRIAL";
    private final static String YEARLY_TRIAL = "YEARLY_TRIAL";

    /**
     * Decide which texts updateGUI shows for the monthly and yearly options; they stay true when
     * the fragment has no arguments, such as when it is built with the empty constructor.
     */
    boolean freeTrialMonthly = true;
    boolean freeTrialYearly = true;

    //For view elements
    Map<View, View> faqPairs = new HashMap<>();
    TextView premium_notice;
    LinearLayout premium_notice_container;
    Button bPremiumPurchase;
    FrameLayout flLifetime;
    FrameLayout flMonthly;
    FrameLayout flYearly;
    ImageButton ibClose;
    RoundedImageView shadeLifetime;
    RoundedImageView shadeMonthly;
    RoundedImageView shadeYearly;
    TextView text_above_sub_button;
    FrameLayout distancer1;
    FrameLayout distancer2;
    FrameLayout distancer3;
    FrameLayout cutPriceMonthly;
    TextView tvMainPriceMonthly;
    FrameLayout cutPriceYearly;
    TextView tvMainPriceYearly;
    FrameLayout cutPriceLifetime;
    TextView tvMainPriceLifetime;
    TextView tvYearlyNotiz;
    TextView tvReducedNotice;
    ImageView ivSubReduced;
    RoundedImageView border_highlight_lifetime;
    RoundedImageView border_highlight_monthly;
    RoundedImageView border_highlight_yearly;

    /**
     * Current choice, set only by updateGUI; once initGuiElements has run it holds the yearly SKU
     * entry unless the user tapped another option, and it is handed unchanged to
     * premiumVersionSelected.
     */
    String selectedPremiumVersion;

    /**
     * Set in onAttach and cleared in onDetach, so onClick can reach the host only while the
     * fragment is attached.
     */
    private OnPremiumListener mListener;


    public GetPremium() {
        // Required empty public constructor
    }


    /**
     * Keeps the flags in the arguments bundle rather than in fields, so they come back when the
     * framework recreates the fragment; for example, newInstance(false, true) gives the monthly
     * option the plain notice and the yearly option the free-trial texts.
     */
    public static GetPremium newInstance(boolean monthlyTrial, boolean yearlyTrial)
    {
        GetPremium fragment = new GetPremium();
        Bundle args = new Bundle();
        args.putBoolean(MONTHLY_TRIAL, monthlyTrial);
        args.putBoolean(YEARLY_TRIAL, yearlyTrial);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The default of true applies only when a key is missing from a non-null bundle.
            freeTrialMonthly = getArguments().getBoolean(MONTHLY_TRIAL, true);
            freeTrialYearly = getArguments().getBoolean(YEARLY_TRIAL, true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_get_premium, container, false);

        // Must run before the view is returned, because it ends by calling updateGUI, which writes
        // to every bound view.
        initGuiElements(view);

        return view;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails at attach time when the host lacks the interface, so the listener calls in onClick
        // do not need a type check.
        if (context instanceof OnPremiumListener) {
            mListener = (OnPremiumListener) context;
        } else {
            throw new RuntimeException(context.toString()
                                               + " must implement OnPremiumListener");
        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onClick(View view)
    {

        boolean isPriceReduced = Helper.isPriceReduced();

        switch(view.getId()){
            // Sends whatever selection is current, which is the yearly SKU entry if no option was
            // tapped.
            case R.id.bPremiumPurchase:
                mListener.premiumVersionSelected(selectedPremiumVersion);
                break;

            // Each option tap re-renders the screen for the element at index 1 of that option's
            // SKU array, the same value that a later purchase tap hands to the listener.
            case R.id.flMonthly:
                updateGUI(Constants.PREMIUM_VERSION.PREMIUM_MONTHLY_SKU[1]);
                break;

            case R.id.flYearly:
                updateGUI(Constants.PREMIUM_VERSION.PREMIUM_YEARLY_SKU[1]);
                break;

            case R.id.flLifetime:
                updateGUI(Constants.PREMIUM_VERSION.PREMIUM_LIFETIME_SKU[1]);
                break;


            case R.id.ibClose:
                mListener.closeGetPremium();
                break;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Gives press feedback. ACTION_DOWN shows the shade of the touched frame, and UP or CANCEL
        // hides all three shades, including the selected one. When the touch ends in a click,
        // updateGUI in onClick shows the selected shade again.
        switch(event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                shadeYearly.setVisibility(View.GONE);
                shadeMonthly.setVisibility(View.GONE);
                shadeLifetime.setVisibility(View.GONE);
                break;

            case MotionEvent.ACTION_DOWN:

                if (view.getId() == R.id.flYearly) {
                    shadeYearly.setVisibility(View.VISIBLE);
                }
                if (view.getId() == R.id.flMonthly) {
                    shadeMonthly.setVisibility(View.VISIBLE);
                }
                if (view.getId() == R.id.flLifetime) {
                    shadeLifetime.setVisibility(View.VISIBLE);
                }

                break;

            default:
                break;
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still runs
        // and delivers the click to onClick.
        return false;
    }



    /**
     * Binds every view that updateGUI touches before the final updateGUI call, so the call can't
     * find an unbound field.
     */
    private void initGuiElements(View view)
    {
        premium_notice_container = view.findViewById(R.id.premium_notice_container);
        premium_notice = view.findViewById(R.id.premium_notice);
        flMonthly = view.findViewById(R.id.flMonthly);
        flYearly = view.findViewById(R.id.flYearly);
        flLifetime = view.findViewById(R.id.flLifetime);
        ibClose = view.findViewById(R.id.ibClose);
        shadeYearly = view.findViewById(R.id.shadeYearly);
        shadeMonthly = view.findViewById(R.id.shadeMonthly);
        shadeLifetime = view.findViewById(R.id.shadeLifetime);
        bPremiumPurchase = view.findViewById(R.id.bPremiumPurchase);
        text_above_sub_button = view.findViewById(R.id.text_above_sub_button);
        border_highlight_yearly = view.findViewById(R.id.border_highlight_yearly);
        border_highlight_monthly = view.findViewById(R.id.border_highlight_monthly);
        border_highlight_lifetime = view.findViewById(R.id.border_highlight_lifetime);


        // The option frames get both listeners so they shade on press and select on click, while
        // the close and purchase buttons only get click handling.
        flMonthly.setOnClickListener(this);
        flYearly.setOnClickListener(this);
        flYearly.setOnTouchListener(this);
        flMonthly.setOnTouchListener(this);
        flLifetime.setOnTouchListener(this);
        flLifetime.setOnClickListener(this);
        ibClose.setOnClickListener(this);
        bPremiumPurchase.setOnClickListener(this);


        // REDUCED PRICES
        tvMainPriceMonthly = view.findViewById(R.id.tvMainPriceMonthly);
        tvMainPriceYearly = view.findViewById(R.id.tvMainPriceYearly);
        tvMainPriceLifetime = view.findViewById(R.id.tvMainPriceLifetime);

        distancer1 = view.findViewById(R.id.distancer1);
        distancer2 = view.findViewById(R.id.distancer2);
        distancer3 = view.findViewById(R.id.distancer3);

        cutPriceMonthly = view.findViewById(R.id.cutPriceMonthly);
        cutPriceYearly = view.findViewById(R.id.cutPriceYearly);
        cutPriceLifetime = view.findViewById(R.id.cutPriceLifetime);
        tvYearlyNotiz = view.findViewById(R.id.tvYearlyNotiz);

        tvReducedNotice = view.findViewById(R.id.tvReducedNotice);
        ivSubReduced = view.findViewById(R.id.ivSubReduced);



        //Initialize with yearly premium as default
        updateGUI(Constants.PREMIUM_VERSION.PREMIUM_YEARLY_SKU[1]);
    }


    /**
     * Resets every dynamic view to its default state first and then enables only the parts for the
     * chosen option, so nothing from the previous choice stays visible. A value matching none of
     * the three SKU entries leaves the defaults: notice hidden, no shade and no border. The
     * argument must be non-null, because equals is called on it.
     */
    public void updateGUI(String selectedPremiumVersion) {
        this.selectedPremiumVersion = selectedPremiumVersion;

        //Set default buy button and premium notice, override depending on the premium version
        bPremiumPurchase.setText(R.string.premium_purchase_btn);
        premium_notice_container.setVisibility(View.GONE);


        // On each call the prices are reset to the standard strings, the spacer frames are shown
        // and the strike-through frames and reduced-price notice are hidden.
        tvYearlyNotiz.setText(R.string.yearlyNote2020);
        distancer1.setVisibility(View.VISIBLE);
        distancer2.setVisibility(View.VISIBLE);
        distancer3.setVisibility(View.VISIBLE);
        cutPriceMonthly.setVisibility(View.GONE);
        cutPriceYearly.setVisibility(View.GONE);
        cutPriceLifetime.setVisibility(View.GONE);
        ivSubReduced.setVisibility(View.GONE);
        tvReducedNotice.setVisibility(View.GONE);
        tvMainPriceMonthly.setText(R.string.pricemt2020);
        tvMainPriceYearly.setText(R.string.priceyr2020);
        tvMainPriceLifetime.setText(R.string.pricelt2020);

        shadeLifetime.setVisibility(View.GONE);
        shadeMonthly.setVisibility(View.GONE);
        shadeYearly.setVisibility(View.GONE);

        border_highlight_lifetime.setVisibility(View.GONE);
        border_highlight_monthly.setVisibility(View.GONE);
        border_highlight_yearly.setVisibility(View.GONE);





        // For the monthly choice, the notice, shade and border appear; the trial flag picks the
        // notice and caption texts, and only the trial branch changes the button label from the
        // default set above.
        if(selectedPremiumVersion.equals(Constants.PREMIUM_VERSION.PREMIUM_MONTHLY_SKU[1])){

            premium_notice_container.setVisibility(View.VISIBLE);

            shadeMonthly.setVisibility(View.VISIBLE);

            border_highlight_monthly.setVisibility(View.VISIBLE);


            if (freeTrialMonthly) {
                bPremiumPurchase.setText(R.string.premium_purchase_btn_freetrial);
                premium_notice.setText(R.string.premium_notice_freetrial_monthly);
                text_above_sub_button.setText(R.string.above_sub_button_freetrial_monthly);

            } else {
                premium_notice.setText(R.string.premium_notice);
                text_above_sub_button.setText(R.string.above_sub_button_monthly);
            }

        }


        // Mirrors the monthly branch using the yearly views and freeTrialYearly.
        if(selectedPremiumVersion.equals(Constants.PREMIUM_VERSION.PREMIUM_YEARLY_SKU[1])){

            premium_notice_container.setVisibility(View.VISIBLE);

            shadeYearly.setVisibility(View.VISIBLE);

            border_highlight_yearly.setVisibility(View.VISIBLE);


            if(freeTrialYearly)
            {
                premium_notice.setText(R.string.premium_notice_freetrial_yearly);
                bPremiumPurchase.setText(R.string.premium_purchase_btn_freetrial);
                text_above_sub_button.setText(R.string.above_sub_button_freetrial_yearly);
            }
            else {
                premium_notice.setText(R.string.premium_notice);
                text_above_sub_button.setText(R.string.above_sub_button_yearly);
            }
        }


        // For lifetime, the notice stays hidden and the button keeps its default label; only the
        // caption changes.
        if(selectedPremiumVersion.equals(Constants.PREMIUM_VERSION.PREMIUM_LIFETIME_SKU[1])){

            shadeLifetime.setVisibility(View.VISIBLE);

            border_highlight_lifetime.setVisibility(View.VISIBLE);
            text_above_sub_button.setText(R.string.above_sub_button_lifetime);

        }


        boolean isPriceReduced = Helper.isPriceReduced();

    }


    //Listener Interfaces
    //All Listeners MUST implement this interface
    public interface OnPremiumListener
    {
        /**
         * Called when the close button is clicked.
         */
        public void closeGetPremium();

        /**
         * Receives the SKU string at index 1 of the chosen option's SKU array.
         */
        public void premiumVersionSelected(String sku);
    }
}
