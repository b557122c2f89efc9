/*
 * A support form fragment that collects an email and a message, checks them when Send is tapped,
 * and reports the result to the hosting activity through OnFragmentInteractionListener. The email
 * field is prefilled from the single string argument passed to newInstance, which onCreate copies
 * into userEmail before onCreateView builds the views. The Rate Us button only forwards a rate
 * request to the host. The host activity must implement the listener or attaching throws, and the
 * listener reference is dropped again on detach. The keyboard's Send action on the message field
 * hides the keyboard and moves focus to the Send button; it does not send.
 */
package de.jalviria.subliminal.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.utils.Helper;

public class Support extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
  /*-------------base variables-----------*/
  private static final String ARG_PARAM1 = "param1";

  /**
   * Raw argument value from the arguments bundle; onCreate copies it into userEmail, which is what
   * the form reads.
   */
  private String mParam1;

  /*-------------internal variables-----------*/
  String userEmail;

  /*-------------ui----------*/
  EditText etSupportEmail;
  EditText etSupportMessage;

  Button bSend;
  Button bRateUs;

  /*-------------listener----------*/
  private OnFragmentInteractionListener mListener;


  public Support() {
    // Required empty public constructor
  }


  /**
   * Putting the value in the arguments bundle rather than a field lets the framework restore it
   * when it recreates the fragment.
   */
  public static Support newInstance(String param1) {
    Support fragment = new Support();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mParam1 = getArguments().getString(ARG_PARAM1);
      // onCreateView runs after onCreate, so initGuiElements sees this value and can prefill the
      // email field.
      userEmail=mParam1;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_support, container, false);
    initGuiElements(view);
    return view;
  }



  /**
   * Only the message is emptied, so the user's email stays in place for another ticket.
   */
  public void clear() {
    etSupportMessage.setText("");
  }

  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
    }
  }

  @Override
  public void onClick(View v) {
    // Dispatch by view id; clicks from any other view fall through and do nothing.
    switch (v.getId()) {
      case R.id.bSend:

        String mail = String.valueOf(etSupportEmail.getText());
        String msg = String.valueOf(etSupportMessage.getText());

        mail=mail.trim().toLowerCase();
        msg=msg.trim();

        // The checks run in order and exactly one callback fires per tap: an invalid email wins
        // over a short message. A trimmed message of 11 characters such as "Hello there" gives
        // messageTooShort, and 12 or more goes out as a ticket.
        if (!Helper.checkEmail(mail)) {
          mListener.emailNotValid();
        } else if (msg.length() < 12) {
          mListener.messageTooShort();
        } else {
          mListener.sendSupportTicket(mail, msg);
        }
        break;
      case R.id.bRateUs:
        mListener.rateApp();
        break;
    }


  }

  /*---------------------------------------------- UI ----------------------------------------------*/
  private void initGuiElements(View view) {

    // Resize mode makes the window shrink when the keyboard opens, so the message field and
    // buttons are not covered by it.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


    etSupportEmail = view.findViewById(R.id.etSupportEmail);
    // Sets the downward focus target of the email field to the message field.
    etSupportEmail.setNextFocusDownId(R.id.etSupportMessage);
    etSupportMessage = view.findViewById(R.id.etSupportMessage);
    if (userEmail != null) {
      etSupportEmail.setText(userEmail);
    }

    bSend = view.findViewById(R.id.bSend);
    bRateUs = view.findViewById(R.id.bRateUs);

    bSend.setOnClickListener(this);
    bRateUs.setOnClickListener(this);

    // These choose which action key the keyboard shows, and onEditorAction reacts to those actions
    // below.
    etSupportEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    etSupportMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);



    etSupportEmail.setOnEditorActionListener(this);
    etSupportMessage.setOnEditorActionListener(this);

  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Send on the keyboard only hides it and, for the message field, moves focus to the Send
    // button; the user still has to tap the button to submit.
    if (actionId == EditorInfo.IME_ACTION_SEND) {
      v.clearFocus();
      hideKeyboard(v);
      if (v.getId() == R.id.etSupportMessage) {
        bSend.requestFocus();
      }
    }
    if (actionId == EditorInfo.IME_ACTION_NEXT) {
      if (v.getId() == R.id.etSupportEmail) {

      }

    }

    // Returning false leaves the action unconsumed, so the TextView's own default handling still
    // runs, for example moving focus on Next.
    return false;
  }
  /*-------------------------------------------- Listener --------------------------------------------*/

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity has to implement the callback interface; any other host fails at attach
    // time with a RuntimeException.
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
        + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clearing the reference on detach keeps the fragment from holding on to an activity it no
    // longer belongs to.
    mListener = null;
  }

  public void hideKeyboard(View v) {
    v.clearFocus();
    // If the view is not attached to a window its token is null, and the keyboard is then left as
    // it is.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    IBinder windowToken = v.getWindowToken();
    if (imm != null && windowToken != null) {
      imm.hideSoftInputFromWindow(windowToken, 0);
    }

  }


  /**
   * Callbacks the host activity implements: one for a valid ticket, one for the rate button, and
   * one for each failed check.
   */
  public interface OnFragmentInteractionListener {
    void sendSupportTicket(String email, String message);
    void rateApp();
    void messageTooShort();
    void emailNotValid();
  }
}
