/*
 * Base for a rename prompt: constructing a subclass builds and at once shows a dialog with one
 * text field and OK/CANCELAR buttons. The final onClick passes the entered text to
 * onInputConfirmed only when OK is pressed. Subclasses must provide onInputConfirmed and
 * onDismiss.
 */
package com.soltatro.browserplay.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public abstract class InputDialog implements
        DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    private AlertDialog dialog;
    private EditText input;
    private Context context;

    /**
     * The dialog is shown while still inside this constructor, before the body of any subclass
     * constructor has run.
     */
    protected InputDialog(Context context, String hint){
        this.context = context;
        input = new EditText(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(params);
        input.setHint(hint);
        AlertDialog.Builder dialogBuider = new AlertDialog.Builder(context);
        dialogBuider.setView(input);
        dialogBuider.setMessage("Novo nome:");
        dialogBuider.setPositiveButton("OK", this);
        dialogBuider.setNegativeButton("CANCELAR", this);
        dialog = dialogBuider.create();
        dialog.show();
    }

    public void dismissDialog(){
        dialog.dismiss();
    }

    public abstract void onInputConfirmed(String input);

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Hides the keyboard for both buttons; context must be an AppCompatActivity, or this cast
        // throws.
        AppUtils.hideKeyboard((AppCompatActivity) context, input.getWindowToken());
        if (which == DialogInterface.BUTTON_POSITIVE){
            // The text is passed exactly as typed, so an empty field gives an empty string.
            onInputConfirmed(input.getText().toString());
        }
    }

    public boolean isDialogShowing(){
        return dialog.isShowing();
    }
}
