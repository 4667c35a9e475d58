/*
 * Holds the state of a mission map summary dialog: the button, status text, checkbox, file, video
 * flag and the dialog itself. It also holds Ref holders for a submit job and an in-progress flag,
 * which the handler can change. Each click goes, with the clicked view, to a static MainActivity
 * handler.
 */
package com.obrotix.thrallvision.app

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

class MissionMapSummaryClickListener(
    @JvmField val button: Button,
    @JvmField val statusText: TextView,
    @JvmField val isVideo: Boolean,
    @JvmField val submitJob: Ref.ObjectRef<*>,
    @JvmField val mainActivity: MainActivity,
    @JvmField val isSubmitting: Ref.BooleanRef,
    @JvmField val checkBox: CheckBox,
    @JvmField val file: File,
    @JvmField val alertDialog: AlertDialog,
    @JvmField val missionMapSummary: MainActivity.MissionMapSummary
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onMissionMapSummaryClick(button, statusText, isVideo, submitJob, mainActivity, isSubmitting, checkBox, file, alertDialog, missionMapSummary, view)
    }
}
