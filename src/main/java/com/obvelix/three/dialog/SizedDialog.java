/*
 * Base for the fixed-layout dialogs. The constructor inflates one layout, blocks dismissal by
 * outside touch, and sets the window to the width and height from DialogSize, centered. Subclasses
 * pass only their layout id, and callers reach the inflated views through getContentView.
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

/**
 * A dialog sized by DialogSize like LoginDialog, showing one layout.
 */
public class SizedDialog extends Dialog {
    private final View contentView;

    /**
     * Package-private, so only dialogs in this package can build one.
     */
    SizedDialog(Context context, int layoutId) {
        super(context, R.style.Theme_dialog);
        DialogSize dialogSize = new DialogSize(context).invoke();
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(contentView);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        // The size is set on the window because a layout inflated with a null parent drops its
        // root layout params.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = dialogSize.getWidth();
            params.height = dialogSize.getHeight();
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }

    public View getContentView() {
        return contentView;
    }
}
