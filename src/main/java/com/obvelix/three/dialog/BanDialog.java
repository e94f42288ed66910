/*
 * SizedDialog that shows the dialog_ban layout and ignores touches outside it.
 */
package com.obvelix.three.dialog;

import android.content.Context;

import com.school.calteria.R;

public class BanDialog extends SizedDialog {

    public BanDialog(Context context) {
        super(context, R.layout.dialog_ban);
    }
}
