/*
 * Adapts Android SharedPreferences to SessionPreferences. Every write uses commit(), so it
 * finishes synchronously and returns whether it was persisted.
 */
package com.obrotix.thrallvision.app

import android.content.SharedPreferences

internal class AndroidSessionPreferences(
    private val preferences: SharedPreferences,
) : SessionPreferences {
    /**
     * A missing key reads as null because null is passed as the default.
     */
    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    override fun putString(key: String, value: String): Boolean {
        return preferences.edit().putString(key, value).commit()
    }

    override fun putLong(key: String, value: Long): Boolean {
        return preferences.edit().putLong(key, value).commit()
    }

    override fun putBoolean(key: String, value: Boolean): Boolean {
        return preferences.edit().putBoolean(key, value).commit()
    }

    /**
     * All keys go through one editor and a single commit, so they are removed together. Passing no
     * keys still commits.
     */
    override fun remove(vararg keys: String): Boolean {
        val editor = preferences.edit()
        keys.forEach(editor::remove)
        return editor.commit()
    }
}
