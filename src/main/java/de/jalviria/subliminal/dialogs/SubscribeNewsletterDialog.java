/*
 * Shows an empty e-mail field and, on OK, passes a trimmed, lower-cased address to the host
 * activity's subscribeUser if Helper.checkEmail accepts it, or otherwise calls emailNotValid. The
 * host Activity must implement OnDialogInteractionListener, because onCreate casts it.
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

public class SubscribeNewsletterDialog extends Dialog implements View.OnClickListener{
    public Activity c;
    private OnDialogInteractionListener mListener;
    EditText etChangeEmail;

    public SubscribeNewsletterDialog(Activity mContext) {
        super(mContext);
        this.c = mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_subscribe_newsletter);
        mListener = (OnDialogInteractionListener) c;

        etChangeEmail = (EditText) findViewById(R.id.tvEnterEmail);
        // Puts the caret after whatever text the layout puts in the field.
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
            mListener.subscribeUser(email);
            // Closes only on a valid address, so the user can correct invalid input.
            cancel();
        }
        else {
            mListener.emailNotValid();
        }
    }

    public interface OnDialogInteractionListener{
        void subscribeUser(String email);
        void emailNotValid();
    }
}
