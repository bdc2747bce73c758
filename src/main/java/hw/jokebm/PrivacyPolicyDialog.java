/*
 * A modal yes/no dialog that sends both buttons through one click handler and passes the choice to
 * an OnBackListener.
 */
package hw.jokebm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torvenix.sdk.OnBackListener;

/**
 * Asks the player to agree to the privacy policy; Agree calls back true, Disagree false.
 */
public class PrivacyPolicyDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final OnBackListener<Boolean> listener;

    public PrivacyPolicyDialog(Context context, OnBackListener<Boolean> listener) {
        super(context);
        this.listener = listener;
        setTitle("Privacy Policy");
        setMessage("To sign in and pay, the game shares your account and order details with its service. Do you agree to the privacy policy?");
        setButton(BUTTON_POSITIVE, "Agree", this);
        setButton(BUTTON_NEGATIVE, "Disagree", this);
        // The back key and outside touches leave it open, so it closes through a button.
        setCancelable(false);
    }

    /**
     * which equals BUTTON_POSITIVE only for Agree, so Disagree gives false.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // AlertDialog dismisses itself after a button's click
        listener.onBack(which == BUTTON_POSITIVE);
    }
}
