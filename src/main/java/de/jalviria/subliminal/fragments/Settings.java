/*
 * Shows the account and subscription status passed in as arguments, and delegates account actions
 * to the host activity through OnSettingsListener. newInstance packs the email, verification,
 * premium, newsletter, free-module and SKU values into a Bundle, and onCreate unpacks them into
 * fields. onCreateView then calls initGuiElements, which finds the views, wires the click handlers
 * and chooses which blocks are visible from those fields. refresh can be called later to update
 * only the email and verification display. Changing the email is handled inside the fragment with
 * a dialog, and the version label is read from the PackageManager.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.dialogs.ChangeEmailDialog;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;

import java.util.Arrays;

/**
 * Every button and link routes through onClick, which maps the view id to a host callback, opens a
 * URL through the host, or opens the email dialog.
 */
public class Settings extends Fragment implements View.OnClickListener {

    private static final String EMAIL = "email";
    private static final String VERIFIED = "verified";
    private static final String NEWSLETTER = "newsletterStatus";
    private static final String HAS_PREMIUM = "hasPremium";
    private static final String SKU_VERSION = "premium_version";
    private static final String PURCHASE_TIME = "premium_purchase_time";
    private static final String FREE_MODULE_BOUGHT = "free_module_bought";
    TextView tvLoginEmail, tvAccountStatus, tvAccountStatusText, tvSubscriptionStatus,
            tvAutoRenewDate, tvSettingsImpressum, tvSettingsDatenschutz, tvSettingsDeleteAccount,
            tvProStatus, tvNotRegistered;
    Button bRegister, bChangeEmail, bLogout, bResentActivation, bSubscribeToPremium, bCancelPremium,
            bSubscribeToNewsletter, bReset;
    LinearLayout premiumSubscriptionBlock, noSubscriberBlock, premiumSubscriberBlock,
            newsletterBlock;
    String userEmail, skuVersion;
    /**
     * When no arguments are supplied, these defaults mean: not verified, no newsletter, no premium
     * and no free module.
     */
    int verified = 0;
    int newsletter = 0;
    int hasPremium = 0;
    /**
     * Not filled from the arguments; while it stays 0, the auto-renew date keeps its layout text.
     */
    long purchaseTime = 0;
    boolean freeModuleBought = false;
    private OnSettingsListener mListener;

    public Settings() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param email      E-Mail Adress that have to be used to log in
     * @param newsletter Newsletter status of a user
     * @return A new instance of fragment Settings.
     */
    public static Settings newInstance(@Nullable String email, @Nullable int verified,
                                       boolean freeModuleBought, @Nullable int hasPremium,
                                       @Nullable int newsletter, @Nullable String skuVersion) {
        // Values stored in the arguments Bundle survive the fragment being recreated, because
        // onCreate reads them back from there.
        Settings fragment = new Settings();
        Bundle args = new Bundle();
        args.putString(EMAIL, email);
        args.putInt(VERIFIED, verified);
        args.putInt(HAS_PREMIUM, hasPremium);
        args.putInt(NEWSLETTER, newsletter);
        args.putBoolean(FREE_MODULE_BOUGHT, freeModuleBought);
        args.putString(SKU_VERSION, skuVersion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userEmail = getArguments().getString(EMAIL);
            newsletter = getArguments().getInt(NEWSLETTER, 0);
            verified = getArguments().getInt(VERIFIED, 0);
            hasPremium = getArguments().getInt(HAS_PREMIUM, 0);
            // This getString overload returns the default for a missing or null value, so
            // skuVersion is never null when it is compared against the lifetime SKUs.
            skuVersion = getArguments().getString(SKU_VERSION, "");
            freeModuleBought = getArguments().getBoolean(FREE_MODULE_BOUGHT, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initGuiElements(view);
        return view;
    }

    /**
     * Needs the views from initGuiElements and a non-null email, because isEmpty is called on it.
     * An empty email leaves the email label unchanged.
     */
    public void refresh(String email, int verified) {
        userEmail = email;
        this.verified = verified;

        if (!userEmail.isEmpty()) {
            tvLoginEmail.setText(userEmail);
        }
        // Only the value 1 counts as activated; any other value shows the not-activated text in
        // the accent color.
        if (verified == 1) {
            tvAccountStatus.setText(R.string.accountStatusActivated);
            // getActivity() is used for the colors, so this call needs the fragment to be
            // attached.
            tvAccountStatus
                    .setTextColor(getActivity().getResources().getColor(R.color.btn_green));
        } else {
            tvAccountStatus.setText(R.string.accountStatusNotActivated);
            tvAccountStatus
                    .setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnSettingsListener) {
            mListener = (OnSettingsListener) context;
        } else {
            // The host activity must implement OnSettingsListener; otherwise attaching throws, so
            // the click handlers can call mListener while attached.
            throw new RuntimeException(context.toString() + " must implement OnInfoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvProStatus:
                if (Constants.LOG_ENABLED) {
                }
                break;

            case R.id.bResetApp:
                mListener.resetApp();
                break;

            case R.id.bCancelPremium:
                mListener.openURL("https://play.google.com/store/account/subscriptions");
                break;

            case R.id.bSubscribeToPremium:
                mListener.showGetPremiumFragment();
                break;

            case R.id.bSubscribeToNewsletter:
                mListener.openNewsletterSubscription();
                break;

            case R.id.bRegister:
                mListener.registerAccount();
                break;

            case R.id.bResentActivation:
                mListener.requestNewActivationEmail();
                break;

            case R.id.bLogout:
                mListener.logout();
                break;

            case R.id.bChangeEmail:
                // Created directly here with the current email instead of going through the host
                // listener.
                new ChangeEmailDialog(getActivity(), userEmail).show();
                break;

            case R.id.settings_link_impressum2:
                mListener.openURL("https://vendor.example/impressum");
                break;

            case R.id.settings_link_datenschutz:
                mListener.openURL("https://vendor.example/datenschutz");
                break;

            case R.id.settings_link_delete_account:
                mListener.openDeleteAccount();
                break;
        }
    }

    private void initGuiElements(View view) {
        Log.d("vendor", "free module bought in settings: " + String.valueOf(freeModuleBought));

        premiumSubscriberBlock = (LinearLayout) view
                .findViewById(R.id.premiumSubscriberBlock);
        premiumSubscriptionBlock = (LinearLayout) view
                .findViewById(R.id.premiumSubscriptionBlock);
        noSubscriberBlock = (LinearLayout) view
                .findViewById(R.id.noSubscriberBlock);
        newsletterBlock = (LinearLayout) view
                .findViewById(R.id.newsletterBlock);

        tvSubscriptionStatus = (TextView) view
                .findViewById(R.id.tvSubscriptionStatus);
        tvProStatus = (TextView) view.findViewById(R.id.tvProStatus);
        tvLoginEmail = (TextView) view.findViewById(R.id.tvLoginEmail);
        tvAccountStatus = (TextView) view.findViewById(R.id.tvAccountStatus);
        tvSettingsDeleteAccount = (TextView) view.findViewById(R.id.settings_link_delete_account);
        bRegister = (Button) view.findViewById(R.id.bRegister);
        bResentActivation = (Button) view.findViewById(R.id.bResentActivation);
        bLogout = (Button) view.findViewById(R.id.bLogout);
        bChangeEmail = (Button) view.findViewById(R.id.bChangeEmail);
        bRegister.setOnClickListener(this);
        bResentActivation.setOnClickListener(this);
        bLogout.setOnClickListener(this);
        bChangeEmail.setOnClickListener(this);
        tvSettingsDeleteAccount.setOnClickListener(this);
        // A null email is replaced with an empty string, so refresh can call isEmpty on it safely.
        refresh(userEmail == null ? "" : userEmail, verified);


        if (Constants.LOG_ENABLED) {
        }

        // Only a value of 1 hides the newsletter block; any other value leaves it as the layout
        // defines it.
        if (newsletter == 1) {
            newsletterBlock.setVisibility(View.GONE);
        }

        // Only hasPremium == 1 shows the subscriber block; any other value shows the
        // non-subscriber block and the basic member text.
        if (hasPremium == 1) {
            premiumSubscriberBlock.setVisibility(View.VISIBLE);
            noSubscriberBlock.setVisibility(View.GONE);

            // A SKU in the lifetime list hides the subscription block and shows the lifetime
            // texts. Any other SKU, including the empty default, is shown as a recurring
            // subscription.
            if (Arrays.asList(Constants.PREMIUM_VERSION.PREMIUM_LIFETIME_SKU).contains(skuVersion)) {
                premiumSubscriptionBlock.setVisibility(View.GONE);
                tvSubscriptionStatus.setText(R.string.premium_subscribed_lifetime);
                tvProStatus.setText(R.string.pro_lifetime_member);
            } else {
                premiumSubscriptionBlock.setVisibility(View.VISIBLE);
                tvSubscriptionStatus.setText(R.string.premium_subscribed);
                tvProStatus.setText(R.string.pro_member);
            }
        } else {
            premiumSubscriberBlock.setVisibility(View.GONE);
            noSubscriberBlock.setVisibility(View.VISIBLE);
            tvProStatus.setText(R.string.basic_member);
        }

        bReset = (Button) view.findViewById(R.id.bResetApp);
        bSubscribeToPremium = (Button) view
                .findViewById(R.id.bSubscribeToPremium);
        bCancelPremium = (Button) view.findViewById(R.id.bCancelPremium);
        bSubscribeToNewsletter = (Button) view
                .findViewById(R.id.bSubscribeToNewsletter);
        TextView verion = (TextView) view.findViewById(R.id.app_version);

        tvAutoRenewDate = (TextView) view.findViewById(R.id.tvAutoRenewDate);

        // The date is formatted through Helper only when a purchase time is set; otherwise the
        // text from the layout stays.
        if (purchaseTime != 0) {
            tvAutoRenewDate.setText(Helper.getAutoRenewDate(purchaseTime).toString());
        }

        bReset.setOnClickListener(this);
        bSubscribeToPremium.setOnClickListener(this);
        bSubscribeToNewsletter.setOnClickListener(this);
        bCancelPremium.setOnClickListener(this);

        tvSettingsImpressum = (TextView) view
                .findViewById(R.id.settings_link_impressum2);
        tvSettingsDatenschutz = (TextView) view
                .findViewById(R.id.settings_link_datenschutz);
        tvSettingsImpressum.setOnClickListener(this);
        tvSettingsDatenschutz.setOnClickListener(this);

        // Retrieves the version name and code of the currently installed application
        PackageInfo pInfo = null;
        // Fallback values, used when the package lookup throws NameNotFoundException.
        String version = "1.0";
        Integer versionCode = 10000;
        try {
            PackageManager manager = getContext().getPackageManager();

            pInfo = manager.getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
            // The int version code is boxed into versionCode.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionCodeText = "";

        if (versionCode != null) {
            versionCodeText = String.valueOf(versionCode);
        }

        // The label joins the fixed prefix, the version name and the version code in parentheses;
        // for example, version 2.3 with code 45 ends in "2.3 (45)".
        if (!version.isEmpty()) {
            verion.setText("vendor app " + version + " (" + versionCodeText + ")");
        }
    }

    /**
     * Implemented by the host activity; onAttach checks for it. onClick calls the matching method
     * for each button and link, except the email change, which this fragment handles itself.
     */
    public interface OnSettingsListener {
        void openURL(String url);

        void resetApp();

        void openNewsletterSubscription();

        void showGetPremiumFragment();

        void consumeLifetime();

        void registerAccount();

        void requestNewActivationEmail();

        void logout();

        void openDeleteAccount();
    }
}
