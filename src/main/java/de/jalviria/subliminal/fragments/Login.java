/*
 * Shows a sign-in screen with three boxes (registration, login and password reset), of which only
 * one is visible at a time, and registration is shown first. The host activity must implement
 * OnLoginListener, and onAttach enforces this. Button taps and the keyboard's "done" key read the
 * fields of the visible box, normalise them and pass them to that listener. changeFragment swaps
 * the boxes on the UI thread with a fade-in. Two arguments change the layout: regAfterUse hides
 * the "no registration" path, and free_module_bought swaps the name prompt text.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.kyleduo.switchbutton.SwitchButton;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.cVal;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link Login.OnLoginListener} interface
 * to handle interaction events.
 * Use the {@link Login#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Login extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {


    Button bNoRegistration, bLogin, bResetPassword, bRegisterOk;
    EditText etLoginEmail, etLoginPass, etCreateName, etCreateEmail, etResetEmail;
    SwitchButton swGender;
    TextView tvImpressum, tvDatenschutz,link_back_create_account, link_back_login, link_create_account, link_forgot_password, link_login, enterName,tvCheckboxNewsletter;
    CheckBox cbSubscribeNewsletter;
    LinearLayout boxLogin, boxRegister, boxPassReset, loginFooter;
    RelativeLayout divider_top_no_registration;
    /**
     * Set in onAttach and cleared in onDetach, so the click, editor and view-creation paths call
     * it only while the fragment is attached.
     */
    private OnLoginListener mListener;
    private static final String ARG_REG_AFTER_USE = "regAfterUse";
    private static final String ARG_FREE_MODULE_BOUGHT = "freeModuleBought";
    /**
     * Both are read from the arguments in onCreate and stay false when the fragment has no
     * arguments.
     */
    boolean regAfterUse = false, free_module_bought = false;
    boolean guiVisible = false;


    public Login() {
        // Required empty public constructor
    }


    /**
     * The flags are stored in the arguments bundle rather than in fields, so they are still there
     * when the system re-creates the fragment; onCreate reads them back.
     */
    public static Login newInstance(boolean regAfterUse, boolean freeModuleBought) {
        Login fragment = new Login();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REG_AFTER_USE, regAfterUse);
        args.putBoolean(ARG_FREE_MODULE_BOUGHT, freeModuleBought);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The explicit default false covers a bundle that lacks the key.
            regAfterUse = getArguments().getBoolean(ARG_REG_AFTER_USE, false);
            free_module_bought = getArguments().getBoolean(ARG_FREE_MODULE_BOUGHT, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);



        initGuiElements(view);
        // The fragment lifecycle runs onAttach before onCreateView, so mListener is already set
        // here. The host is told on every view creation, including re-creations.
        mListener.fadeInLoginFragment();


        return view;
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing at once when the host lacks the interface means every later mListener call can
        // assume the cast succeeded.
        if (context instanceof OnLoginListener) {
            mListener = (OnLoginListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnLoginListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Each pair of links that leads to the same box shares one case.
        switch (v.getId()) {
            case R.id.link_back_create_account:
            case R.id.link_create_account:
                changeFragment(cVal.REGISTER);
                break;
            case R.id.link_back_login:
            case R.id.link_login:
                changeFragment(cVal.LOGIN);
                break;
            case R.id.link_forgot_password:
                changeFragment(cVal.RESETPW);
                break;
            case R.id.bNoRegistration:
                mListener.noRegistration();
                break;
            case R.id.bLogin:
                String str_Email = String.valueOf(etLoginEmail.getText());
                String str_Pass = String.valueOf(etLoginPass.getText());

                // trim paddings and convert to lowercase
                str_Email = str_Email.trim().toLowerCase();
                str_Pass = str_Pass.trim();
                mListener.attemptlogin(str_Email, str_Pass);
                break;
            case R.id.bResetPassword:
                String reset_email = String.valueOf(etResetEmail.getText());
                // trim paddings and convert to lowercase
                reset_email = reset_email.trim().toLowerCase();
                mListener.passwordReset(reset_email);
                break;
            case R.id.bRegisterOk:
                // The name is trimmed but keeps its case. The email gets the same trim and
                // lowercase treatment as on login.
                String rcName = String.valueOf(etCreateName.getText());
                String rcEmail = String.valueOf(etCreateEmail.getText());

                // trim paddings and convert to lowercase
                rcEmail = rcEmail.trim().toLowerCase();
                rcName = rcName.trim();

                // check if user wants to receive newsletter
                int isChecked = cbSubscribeNewsletter.isChecked()?1:0;

                mListener.attemptRegister(rcEmail, rcName, isChecked);
                break;
            case R.id.tvCheckboxNewsletter:
                // Tapping the label flips the checkbox, so the text acts as part of the control.
                if (cbSubscribeNewsletter != null){
                    boolean val = cbSubscribeNewsletter.isChecked();
                    cbSubscribeNewsletter.setChecked(!val);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus reaches a button when onEditorAction calls requestFocus, so the keyboard is hidden
        // before the submit click runs.
        if (hasFocus)
            hideKeyboard(v);


        // These blocks only write debug logs, and only when Constants.LOG_ENABLED is set.
        if (bRegisterOk != null && v.getId() == R.id.bRegisterOk){
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", " focus change on bregister OK");


        }
        if (bLogin != null && v.getId() == R.id.bLogin){
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", " focus change on bregister OK");
        }
        if (bResetPassword != null && v.getId() == R.id.bResetPassword){
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", " focus change on bregister OK");
        }

    }

    //initializes gui elements of the inflated fragment view
    private void initGuiElements(View view) {


        // When a free module was bought, the name prompt shows the alternative string resource
        // instead of the layout text.
        enterName = (TextView) view.findViewById(R.id.tventername);
        if (this.free_module_bought)
            enterName.setText(getActivity().getResources().getText(R.string.enter_name_alt));

        bLogin = (Button) view.findViewById(R.id.bLogin);
        bRegisterOk = (Button) view.findViewById(R.id.bRegisterOk);
        bResetPassword = (Button) view.findViewById(R.id.bResetPassword);


        // This fragment is the single click listener for all buttons and links; onClick tells them
        // apart by view id.
        bLogin.setOnClickListener(this);
        bRegisterOk.setOnClickListener(this);
        bResetPassword.setOnClickListener(this);


        cbSubscribeNewsletter = (CheckBox) view.findViewById(R.id.cbSubscribeNewsletter);
        tvCheckboxNewsletter = (TextView) view.findViewById(R.id.tvCheckboxNewsletter);
        tvCheckboxNewsletter.setOnClickListener(this);

        // onCheckedChanged is empty, so the checkbox state is read only when registration is
        // submitted.
        cbSubscribeNewsletter.setOnCheckedChangeListener(this);



        link_back_create_account = (TextView) view.findViewById(R.id.link_back_create_account);
        link_back_login = (TextView) view.findViewById(R.id.link_back_login);
        link_create_account = (TextView) view.findViewById(R.id.link_create_account);
        link_forgot_password = (TextView) view.findViewById(R.id.link_forgot_password);
        link_login = (TextView) view.findViewById(R.id.link_login);
        link_back_create_account.setOnClickListener(this);
        link_back_login.setOnClickListener(this);
        link_create_account.setOnClickListener(this);
        link_forgot_password.setOnClickListener(this);
        link_login.setOnClickListener(this);

        loginFooter = (LinearLayout) view.findViewById(R.id.loginFooter);

        bNoRegistration = (Button) view.findViewById(R.id.bNoRegistration);
        bNoRegistration.setOnClickListener(this);


        etCreateEmail = (EditText) view.findViewById(R.id.etCreateEmail);
        etCreateName = (EditText) view.findViewById(R.id.etCreateName);
        etResetEmail = (EditText) view.findViewById(R.id.etResetEmail);
        etLoginPass = (EditText) view.findViewById(R.id.etLoginPass);
        etLoginEmail = (EditText) view.findViewById(R.id.etLoginEmail);


        // Focus listeners on the submit buttons let onFocusChange hide the keyboard when
        // onEditorAction moves focus to a button.
        bRegisterOk.setOnFocusChangeListener(this);
        bLogin.setOnFocusChangeListener(this);
        bResetPassword.setOnFocusChangeListener(this);

        divider_top_no_registration = (RelativeLayout)  view.findViewById(R.id.divider_top_no_registration);
        // Without a registration-free path, the divider becomes INVISIBLE and still holds its
        // space, while the button becomes GONE and takes none.
        if (regAfterUse) {
            divider_top_no_registration.setVisibility(View.INVISIBLE);
            bNoRegistration.setVisibility(View.GONE);
        }

        boxLogin = (LinearLayout)  view.findViewById(R.id.boxLogin);
        boxRegister = (LinearLayout)  view.findViewById(R.id.boxRegister);
        boxPassReset = (LinearLayout)  view.findViewById(R.id.boxPassReset);

        boxRegister.setOnFocusChangeListener(this);

        // The keyboard starts hidden even though the registration fields are on screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The last field of each box gets "done", which onEditorAction turns into a submit. The
        // first fields get "next", which moves to their partner field.
        etCreateEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etCreateName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etResetEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etLoginPass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etLoginEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        etCreateEmail.setOnEditorActionListener(this);
        etResetEmail.setOnEditorActionListener(this);
        etCreateName.setOnEditorActionListener(this);
        etLoginPass.setOnEditorActionListener(this);
        etLoginEmail.setOnEditorActionListener(this);


        // Registration is the box shown first; changeFragment switches to the others.
        boxLogin.setVisibility(View.GONE);
        boxRegister.setVisibility(View.VISIBLE);
        boxPassReset.setVisibility(View.GONE);
        etCreateName.setNextFocusForwardId(R.id.etCreateEmail); // do not jump to next section on "next" keyboard event
        etLoginEmail.setNextFocusForwardId(R.id.etLoginPass); // do not jump to next section on "next" keyboard event
        // Removes any initial focus from the email field, which together with the hidden
        // soft-input mode keeps the keyboard down on open.
        etCreateEmail.clearFocus();

    }

    /**
     * true hides the footer and false shows it again.
     */
    public void hideRegistrationProgress(boolean toggle) {
        if (toggle)
            loginFooter.setVisibility(View.GONE);
        else
            loginFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnLoginListener {


        /**
         * The email arrives trimmed and lowercased and the password only trimmed, as prepared in
         * onClick.
         */
        void attemptlogin(String loginEmail, String loginPass);

        /**
         * subscribeNewsletter is 1 when the box was ticked and 0 otherwise.
         */
        void attemptRegister(String registerEmail, String registerName, int subscribeNewsletter);
        void passwordReset(String resetEmail);

        void noRegistration();

        /**
         * Called from onCreateView each time the view is inflated.
         */
        void fadeInLoginFragment();




    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // On "done" from a box's last field, the keyboard is hidden and the matching button is
        // focused and clicked, so submitting goes through the same onClick path as a tap. For
        // example, "done" on etLoginPass leads to bLogin.callOnClick, which reaches attemptlogin
        // with the trimmed values.
        if (actionId == EditorInfo.IME_ACTION_DONE) { // user hit "done" Button
            int id = view.getId();
            view.clearFocus();
            hideKeyboard(view);
            switch(id) {
                case R.id.etCreateEmail:
                    bRegisterOk.requestFocus();
                    bRegisterOk.callOnClick();
                    break;
                case R.id.etResetEmail:
                    bResetPassword.requestFocus();
                    bResetPassword.callOnClick();
                    break;
                case R.id.etLoginPass:
                    bLogin.requestFocus();
                    bLogin.callOnClick();
                    break;

            }
        }
        if (actionId == EditorInfo.IME_ACTION_NEXT) { // user hit "next" Button
            view.getId();
        }
        // Returning false leaves the action unconsumed, so the editor's default handling for it
        // still runs.
        return false;
    }

    /**
     * Builds a fresh fade from fully transparent to opaque over 1400 ms, starting after a 500 ms
     * delay. fillAfter keeps the box opaque once the animation ends.
     */
    private AlphaAnimation getNewAnimation() {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1400);
        anim.setStartOffset(500);
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * Posts the swap through runOnUiThread so it can be called from any thread; getActivity() must
     * be non-null, which holds while the fragment is attached. Each branch first clears running
     * animations on all three boxes, so a half-finished fade cannot continue on a box being
     * hidden. It then shows only the chosen box and fades it in.
     */
    public void changeFragment(final cVal whichBox) {

        // A cVal other than REGISTER, LOGIN or RESETPW matches no case, and nothing changes.
        switch(whichBox) {
            case REGISTER:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boxLogin.clearAnimation();
                        boxPassReset.clearAnimation();
                        boxRegister.clearAnimation();
                        boxLogin.setVisibility(View.GONE);
                        boxPassReset.setVisibility(View.GONE);
                        boxRegister.setVisibility(View.VISIBLE);
                        boxRegister.startAnimation(getNewAnimation());
                    }
                });

                break;
            case LOGIN:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boxLogin.clearAnimation();
                        boxPassReset.clearAnimation();
                        boxRegister.clearAnimation();
                        boxRegister.setVisibility(View.GONE);
                        boxPassReset.setVisibility(View.GONE);
                        boxLogin.setVisibility(View.VISIBLE);
                        boxLogin.startAnimation(getNewAnimation());

                    }
                });

                break;
            case RESETPW:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boxLogin.clearAnimation();
                        boxPassReset.clearAnimation();
                        boxRegister.clearAnimation();
                        boxRegister.setVisibility(View.GONE);
                        boxLogin.setVisibility(View.GONE);
                        boxPassReset.setVisibility(View.VISIBLE);
                        boxPassReset.startAnimation(getNewAnimation());

                    }
                });

                break;
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; any exception thrown
     * inside the try is ignored.
     */
    public void hideKeyboard(View eTextIn) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(eTextIn.getWindowToken(), 0);
        } catch (Exception e) {}

    }

}
