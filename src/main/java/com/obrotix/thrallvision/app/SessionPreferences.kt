/*
 * Key-value storage contract the session repository reads and writes; each put and remove reports
 * success as a Boolean.
 */
package com.obrotix.thrallvision.app

interface SessionPreferences {
    fun getString(key: String): String?
    fun putString(key: String, value: String): Boolean
    fun getLong(key: String, defaultValue: Long): Long
    fun putLong(key: String, value: Long): Boolean
    fun remove(vararg keys: String): Boolean
    fun putBoolean(key: String, value: Boolean): Boolean
}
