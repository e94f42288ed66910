/*
 * Builds a centered login dialog with the Theme_dialog style, sized to the width and height that
 * DialogSize computes, and exposes its inflated view so callers can find and wire its controls.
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

public class LoginDialog extends Dialog{
    private final View contentView;

    public LoginDialog(Context context) {
        super(context, R.style.Theme_dialog);
        DialogSize dialogSize = new DialogSize(context).invoke();
        int width = dialogSize.getWidth();
        int height = dialogSize.getHeight();
        // Inflating with a null root drops the layout's root size attributes, which is why the
        // window size is set explicitly below.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
        setContentView(contentView);
//设置点击屏幕Dialog不消失

        setCancelable(true);
        // The back key still closes the dialog, but a touch outside it does not.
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
