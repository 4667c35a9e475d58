/*
 * Holds the settings dialog's width, height, fps and bitrate spinners, the server field, the
 * bitrate choices and a SharedPreferences. It passes all of them with each button press to a
 * static MainActivity handler, which does the work.
 */
package com.obrotix.thrallvision.app

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.Spinner

class SpinnerDialogClickListener(
    @JvmField val widthSpinner: Spinner,
    @JvmField val heightSpinner: Spinner,
    @JvmField val fpsSpinner: Spinner,
    @JvmField val sharedPreferences: SharedPreferences,
    @JvmField val bitrateSpinner: Spinner,
    @JvmField val serverField: EditText,
    @JvmField val bitrates: Array<String>,
    @JvmField val mainActivity: MainActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        MainActivity.onSpinnerDialogClick(widthSpinner, heightSpinner, fpsSpinner, sharedPreferences, bitrateSpinner, serverField, bitrates, mainActivity, dialogInterface, which)
    }
}
