/*
 * Tells the user about an API issue, using a message built from the stored update URL and a button
 * that opens that URL. The companion show() hosts the dialog in an Activity's fragment manager
 * under a fixed tag. Otherwise it shows the same message as a long toast. A boolean argument set
 * in show() decides whether dismissing the dialog also finishes the hosting activity.
 */
package com.calteria.auth.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.calteria.auth.R
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Utils
import com.calteria.auth.util.showToast

class ApiIssueDialog : DialogFragment() {

  companion object {
    /**
     * Used both to add the dialog and to look it up, so repeated calls do not stack dialogs.
     */
    private const val TAG = "ApiIssueDialog"
    private const val ARG_FINISH_ON_DISMISS = "arg_finish_on_dismiss"

    fun show(ctx: Context, finishOnDismiss: Boolean = false) {
      if (ctx is Activity && ctx.fragmentManager.findFragmentByTag(TAG) == null) {
        ApiIssueDialog().apply {
          // The flag is kept in arguments rather than a field, so it survives the framework
          // recreating the fragment.
          arguments = bundleOf(ARG_FINISH_ON_DISMISS to finishOnDismiss)
        }.show(ctx.fragmentManager, TAG)
      } else {
        // No activity to host the dialog (or it is already shown): fall back to a toast
        val storage = InjectorUtil.provideStorage(ctx)
        val apiUpdateUrl = storage.apiUpdateUrl
        val message = ctx.getString(R.string.com_calteria_sdk_api_issue_dialog_message, apiUpdateUrl)
        ctx.showToast(message, Toast.LENGTH_LONG)
      }
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val storage = InjectorUtil.provideStorage(activity)
    val apiUpdateUrl = storage.apiUpdateUrl
    val message = getString(R.string.com_calteria_sdk_api_issue_dialog_message, apiUpdateUrl)

    return AlertDialog.Builder(activity)
      .setTitle(R.string.com_calteria_sdk_api_issue_dialog_title)
      .setMessage(message)
      .setPositiveButton(R.string.com_calteria_sdk_api_issue_dialog_pos_button) { _, _ ->
        apiUpdateUrl?.let { Utils.launchUrl(activity, it) }
      }
      .create()
      .apply {
        // The colour is set in the show listener because getButton only returns the button once
        // the dialog is shown.
        setOnShowListener {
          getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
              ContextCompat.getColor(activity, R.color.com_calteria_sdk_color_accent))
        }
      }
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)

    // Missing or false keeps the activity open after the dialog closes.
    if (arguments.getBoolean(ARG_FINISH_ON_DISMISS, false)) {
      activity?.finish()
    }
  }
}
