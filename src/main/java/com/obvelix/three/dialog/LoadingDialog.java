/*
 * Theme_dialog dialog showing dialog_loading; touches outside it are ignored, but the back key can
 * still cancel it.
 */
package com.obvelix.three.dialog;

import android.app.Dialog;
import android.content.Context;

import com.school.calteria.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.Theme_dialog);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
