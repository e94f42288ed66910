/*
 * Builds a centered registration dialog with the Theme_dialog style, sized by DialogSize, and
 * exposes its inflated view so callers can find and wire its controls.
 */
package com.obvelix.three.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obvelix.three.utils.DialogSize;
import com.school.calteria.R;

public class RegisterDialog extends Dialog{
    private final View contentView;

    public RegisterDialog(Context context) {
        super(context, R.style.Theme_dialog);
        DialogSize dialogSize = new DialogSize(context).invoke();
        int width = dialogSize.getWidth();
        int height = dialogSize.getHeight();
        // With a null root the layout's own root size is ignored; the window parameters below
        // decide the final size.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_register, null);
        setContentView(contentView);

        setCancelable(true);
        // The back key still dismisses the dialog; a tap outside it does not.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = height;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }

    }

    public View getContentView() {
        return contentView;
    }
}
