/*
 * Keeps an on/off flag and two battery thresholds, one for the phone and one for the glasses, in a
 * private shared-preferences file. Each getter reads the file afresh.
 */
package com.obrotix.thrallvision.app

import android.content.Context

class SuperWatcherPreferences(
    context: Context
) {
    /**
     * The application context is used, so holding this object does not keep an Activity alive.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        )

    fun getEnabled(): Boolean {
        // Reads false until setEnabled has been called.
        return prefs.getBoolean(
            KEY_ENABLED,
            false
        )
    }

    fun setEnabled(
        value: Boolean
    ) {
        prefs.edit()
            .putBoolean(KEY_ENABLED, value)
            .apply()
    }

    fun getMinimumPhoneBattery(): Int {
        // Reads 25 when unset. Values are clamped again on read, so a stored 0 returns 1 and a
        // stored 150 returns 100.
        return prefs.getInt(
            KEY_MIN_PHONE_BATTERY,
            25
        ).coerceIn(1, 100)
    }

    fun setMinimumPhoneBattery(
        value: Int
    ) {
        // apply() writes to disk in the background, and a following getter already sees the new
        // value.
        prefs.edit()
            .putInt(
                KEY_MIN_PHONE_BATTERY,
                value.coerceIn(1, 100)
            )
            .apply()
    }

    fun getMinimumGlassesBattery(): Int {
        return prefs.getInt(
            KEY_MIN_GLASSES_BATTERY,
            25
        ).coerceIn(1, 100)
    }

    fun setMinimumGlassesBattery(
        value: Int
    ) {
        prefs.edit()
            .putInt(
                KEY_MIN_GLASSES_BATTERY,
                value.coerceIn(1, 100)
            )
            .apply()
    }

    private companion object {
        const val PREFS =
            "SuperWatcherPrefs"

        const val KEY_ENABLED =
            "enabled"

        const val KEY_MIN_PHONE_BATTERY =
            "minimum_phone_battery"

        const val KEY_MIN_GLASSES_BATTERY =
            "minimum_glasses_battery"
    }
}
