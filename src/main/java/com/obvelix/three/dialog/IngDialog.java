/*
 * SizedDialog that shows the dialog_ing layout with the shared size and centering.
 */
package com.obvelix.three.dialog;

import android.content.Context;

import com.school.calteria.R;

public class IngDialog extends SizedDialog {

    public IngDialog(Context context) {
        super(context, R.layout.dialog_ing);
    }
}
