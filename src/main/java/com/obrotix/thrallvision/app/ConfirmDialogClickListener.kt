package com.obrotix.thrallvision.app

import android.content.DialogInterface

/**
 * Forwards the dialog and pressed button, plus the stored values, to
 * MainActivity.onConfirmDialogClick.
 */
class ConfirmDialogClickListener(
    @JvmField val mainActivity: MainActivity,
    @JvmField val text: String,
    @JvmField val otherText: String,
    @JvmField val longValue: Long
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        MainActivity.onConfirmDialogClick(mainActivity, text, otherText, longValue, dialogInterface, which)
    }
}
