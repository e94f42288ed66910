/*
 * SizedDialog that shows the dialog_upgrade layout, centered and sized.
 */
package com.obvelix.three.dialog;

import android.content.Context;

import com.school.calteria.R;

public class UpgradeDialog extends SizedDialog {

    public UpgradeDialog(Context context) {
        super(context, R.layout.dialog_upgrade);
    }
}
