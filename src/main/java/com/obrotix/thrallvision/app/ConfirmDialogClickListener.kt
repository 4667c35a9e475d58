/*
 * Passes each press of a dialog button to a static MainActivity handler, along with the watcher
 * name, session id and watcher party id that were fixed when the listener was built.
 */
package com.obrotix.thrallvision.app

import android.content.DialogInterface

class ConfirmDialogClickListener(
    @JvmField val mainActivity: MainActivity,
    @JvmField val watcherName: String,
    @JvmField val sessionId: String,
    @JvmField val watcherPartyId: Long
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        MainActivity.onConfirmDialogClick(mainActivity, watcherName, sessionId, watcherPartyId, dialogInterface, which)
    }
}
