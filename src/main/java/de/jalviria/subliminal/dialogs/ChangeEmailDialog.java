/*
 * Shows an e-mail field prefilled with the current address and, on OK, hands a trimmed,
 * lower-cased address to the host activity if Helper.checkEmail accepts it, or otherwise tells the
 * activity the input is invalid. The host Activity must implement OnDialogInteractionListener,
 * because onCreate casts it. The layout is the same one the newsletter subscribe dialog uses.
 */
package de.jalviria.subliminal.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.utils.Helper;

public class ChangeEmailDialog extends Dialog implements View.OnClickListener{
    public Activity c;
    private OnDialogInteractionListener mListener;
    EditText etChangeEmail;
    String oldEmail;

    public ChangeEmailDialog(Activity mContext, String oldEmail) {
        super(mContext);
        this.c = mContext;
        this.oldEmail = oldEmail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_subscribe_newsletter);
        // Throws ClassCastException if the activity does not implement the listener.
        mListener = (OnDialogInteractionListener) c;

        etChangeEmail = (EditText) findViewById(R.id.tvEnterEmail);
        etChangeEmail.setText(oldEmail);
        // Puts the caret after the prefilled address so the user can edit its end directly.
        int position = etChangeEmail.length();
        Editable etext = etChangeEmail.getText();
        Selection.setSelection(etext, position);

        Button btn = (Button) findViewById(R.id.bSubscribeToNewsletterOk);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String email = etChangeEmail.getText().toString().trim().toLowerCase();
        if(Helper.checkEmail(email)){
            mListener.updateEmail(email);
            // The dialog closes only after a valid address; an invalid one leaves it open.
            cancel();
        }
        else {
            mListener.emailNotValid();
        }
    }

    public interface OnDialogInteractionListener{
        void updateEmail(String email);
        void emailNotValid();
    }
}
