package com.soltatro.browserplay.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.d_2;
import androidx.appcompat.app.e;

public abstract class InputDialog implements
        DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    private d_2 dialog;
    private EditText input;
    private Context context;

    protected InputDialog(Context context, String hint){
        this.context = context;
        input = new EditText(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(params);
        input.setHint(hint);
        d_2.a_2 dialogBuider = new d_2.a_2(context);
        dialogBuider.b(input);
        dialogBuider.a("Novo nome:");
        dialogBuider.b("OK", this);
        dialogBuider.a("CANCELAR", this);
        dialog = dialogBuider.a();
        dialog.show();
    }

    public void dismissDialog(){
        dialog.dismiss();
    }

    public abstract void onInputConfirmed(String input);

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppUtils.hideKeyboard((e) context, input.getWindowToken());
        if (which == DialogInterface.BUTTON_POSITIVE){
            onInputConfirmed(input.getText().toString());
        }
    }

    public boolean isDialogShowing(){
        return dialog.isShowing();
    }
}
