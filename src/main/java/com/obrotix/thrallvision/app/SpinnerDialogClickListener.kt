package com.obrotix.thrallvision.app

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.Spinner

/**
 * Carries the four spinners, preferences, text field and value array into
 * MainActivity.onSpinnerDialogClick, adding the dialog and the index of the pressed button.
 */
class SpinnerDialogClickListener(
    @JvmField val spinner: Spinner,
    @JvmField val spinner2: Spinner,
    @JvmField val spinner3: Spinner,
    @JvmField val sharedPreferences: SharedPreferences,
    @JvmField val spinner4: Spinner,
    @JvmField val editText: EditText,
    @JvmField val values: Array<String>,
    @JvmField val mainActivity: MainActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        MainActivity.onSpinnerDialogClick(spinner, spinner2, spinner3, sharedPreferences, spinner4, editText, values, mainActivity, dialogInterface, which)
    }
}
