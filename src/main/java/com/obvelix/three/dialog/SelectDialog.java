/*
 * SizedDialog that shows the dialog_select layout, centered and sized.
 */
package com.obvelix.three.dialog;

import android.content.Context;

import com.school.calteria.R;

public class SelectDialog extends SizedDialog {

    public SelectDialog(Context context) {
        super(context, R.layout.dialog_select);
    }
}
