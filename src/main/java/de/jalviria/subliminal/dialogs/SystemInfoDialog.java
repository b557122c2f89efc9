/*
 * Provides one general message dialog. The constructor chooses its headline, text and button
 * labels from a DialogLabel, and onCreate applies them to the layout. The constructor also sets
 * btnAction, which decides what the main button does, and two flags that decide whether a
 * secondary button appears and what it means. Clicks go to the host Activity, which must implement
 * OnDialogInteractionListener. The numeric code is added to the error texts only.
 */
package de.jalviria.subliminal.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.utils.DialogLabel;

public class SystemInfoDialog extends Dialog implements View.OnClickListener{
    public Activity c;
    /**
     * Both strings start empty and are filled by the constructor's switch.
     */
    String info = "", hl = "";
    String btnLabel = "Ok";
    String btnLabelSecondary = "Sp\u00e4ter";
    Button bFAQButton;
    /**
     * Behaviour of the main button: it only closes the dialog unless the label is DELETE_ACCOUNT,
     * NO_ACCOUNT_SALE or UPDATED_MODULES.
     */
    DialogLabel btnAction = DialogLabel.DEFAULT;
    /**
     * The secondary button shows if either this flag or showLaterButton is set. This flag is set
     * only for SUBLIMINAL_INFO, and it opens the FAQ.
     */
    boolean showFAQButton = false;
    /**
     * Set only for UPDATED_MODULES. The secondary button then reads btnLabelSecondary and just
     * closes the dialog.
     */
    boolean showLaterButton = false;
    boolean showIcon = false;
    private OnDialogInteractionListener mListener;

    public SystemInfoDialog(Activity mContext, DialogLabel info, int code) {
        super(mContext);
        // Starts from DEFAULT so that only the cases below that set btnAction change the main
        // button.
        btnAction = DialogLabel.DEFAULT;
        switch (info){
            case NEWSLETTER_SUCCESS:
                this.info = mContext.getResources().getString(R.string.newsletterSubscribeSuccess);
                this.hl = mContext.getResources().getString(R.string.newsletterSubscribeSuccessHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case PENDING:
                this.info = mContext.getResources().getString(R.string.pending);
                this.hl = mContext.getResources().getString(R.string.pendingHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case THANKYOU_PREMIUM:
                this.info = mContext.getResources().getString(R.string.thankYouPremium);
                this.hl = mContext.getResources().getString(R.string.thankYouPremiumHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case DELETE_ACCOUNT:
                this.info = mContext.getResources().getString(R.string.deleteAccount);
                this.hl = mContext.getResources().getString(R.string.deleteAccountHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.deleteAccountHeadline);
                this.btnAction = DialogLabel.DELETE_ACCOUNT;
                break;
            case PASS_RESET_SUCCESS:
                this.info = mContext.getResources().getString(R.string.newPassSent);
                this.hl = mContext.getResources().getString(R.string.passResetSuccessHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case NEW_TICKET:
                this.info = mContext.getResources().getString(R.string.ticketSent);
                this.hl = mContext.getResources().getString(R.string.ticketSentHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case SUBLIMINAL_INFO:
                this.info = mContext.getResources().getString(R.string.subliminalInfoText);
                this.hl = mContext.getResources().getString(R.string.subliminalInfoHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.subliminalInfoOKButton);
                this.showFAQButton = true;
                break;
            case NEW_VERIFICATION_SENT:
                this.info = mContext.getResources().getString(R.string.newVerificationText);
                this.hl = mContext.getResources().getString(R.string.newVerificationHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case VERIFICATION_SUCCESS:
                this.info = mContext.getResources().getString(R.string.verifySuccessText);
                this.hl = mContext.getResources().getString(R.string.verifySuccessHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case NO_CONNECTION:
                // Error cases append the code, so code 503 gives "<text> - Code: 503".
                this.info = mContext.getResources().getString(R.string.noConnectionText) + " - Code: "+code;
                this.hl = mContext.getResources().getString(R.string.noConnectionHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case NO_SERVER_CONNECTION:
                this.info = mContext.getResources().getString(R.string.noServerConnectionText) + " - Code: "+code;
                this.hl = mContext.getResources().getString(R.string.noServerConnectionHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case SERVER_ERROR:
                this.info = mContext.getResources().getString(R.string.mainErrorText) + " - Code: "+code;
                this.hl = mContext.getResources().getString(R.string.mainErrorHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case ACCOUNT_NOT_FOUND:
                // Account and ticket errors reuse the general error headline with their own text.
                this.info = mContext.getResources().getString(R.string.accountNotFound) + " - Code: "+code;
                this.hl = mContext.getResources().getString(R.string.mainErrorHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case TICKET_ERROR:
                this.info = mContext.getResources().getString(R.string.ticketNotRegistered) + " - Code: "+code;
                this.hl = mContext.getResources().getString(R.string.mainErrorHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
            case NO_ACCOUNT_SALE:
                this.info = mContext.getResources().getString(R.string.noAccountSale);
                this.hl = mContext.getResources().getString(R.string.noAccountSaleHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.new_account_btn);
                // The main button label becomes the new-account label, and a click calls
                // registerAccount.
                this.btnAction = DialogLabel.NO_ACCOUNT_SALE;
                break;
            case UPDATED_MODULES:
                this.hl = mContext.getResources().getString(R.string.updatedModulesHeadline);
                this.info = mContext.getResources().getString(R.string.updatedModules);
                this.btnLabel = mContext.getResources().getString(R.string.updatedModulesButton);
                this.btnLabelSecondary = mContext.getResources().getString(R.string.laterButton);
                this.showLaterButton = true;
                this.showIcon=true;
                // OPEN_DISCOVER also makes onCreate show the discover arrow icon; showIcon is not
                // what decides that.
                this.btnAction = DialogLabel.OPEN_DISCOVER;
                break;
            // Any label not listed above gets the general error text and headline, with the code.
            default:
                this.info = mContext.getResources().getString(R.string.mainErrorText) + " - Code: "+code;
                this.hl = mContext.getResources().getString(R.string.mainErrorHeadline);
                this.btnLabel = mContext.getResources().getString(R.string.ok);
                break;
        }
        // c must be set before onCreate, which casts it to the listener.
        this.c = mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_system_info);
        // Throws ClassCastException if the activity does not implement the listener.
        mListener = (OnDialogInteractionListener) c;

        TextView tvHead = (TextView) findViewById(R.id.system_info_headline);
        tvHead.setText(hl);

        TextView tv2 = (TextView) findViewById(R.id.system_info_text);
        tv2.setText(info);

        ImageView ivArrow = (ImageView) findViewById(R.id.icon_discover);

        Button bDone = (Button) findViewById(R.id.bSystemInfoDone);
        bDone.setText(btnLabel);

        // The arrow is visible only for the OPEN_DISCOVER action and hidden for every other label.
        if(btnAction == DialogLabel.OPEN_DISCOVER)
            ivArrow.setVisibility(View.VISIBLE);
        else ivArrow.setVisibility(View.GONE);

        bFAQButton = (Button) findViewById(R.id.dialogFAQbutton);
        bFAQButton.setOnClickListener(this);
        // The label changes only in "later" mode; in FAQ mode the button keeps the text from the
        // layout.
        if(this.showLaterButton)
            bFAQButton.setText(btnLabelSecondary);
        // With neither flag set, the secondary button is removed from the layout entirely.
        if(!this.showFAQButton && !this.showLaterButton) bFAQButton.setVisibility(View.GONE);
        else bFAQButton.setVisibility(View.VISIBLE);

        bDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Secondary button: in FAQ mode it opens the FAQ first, and in either mode it then closes
        // the dialog.
        if(v.getId() == R.id.dialogFAQbutton){
            if(this.showFAQButton)
                mListener.showFaqFragment();
            cancel();
        }
        else
            switch (btnAction){
                case DEFAULT:
                    cancel();
                    break;
                case DELETE_ACCOUNT:
                    mListener.deleteAccount();
                    cancel();
                    break;
                case NO_ACCOUNT_SALE:
                    mListener.registerAccount();
                    cancel();
                    break;
                case OPEN_DISCOVER:
                    mListener.showPurchaseModulesFragment();
                    cancel();
                    break;
            }
    }

    public interface OnDialogInteractionListener{
        void showFaqFragment();
        void deleteAccount();
        void registerAccount();
        void showPurchaseModulesFragment();
    }
}
