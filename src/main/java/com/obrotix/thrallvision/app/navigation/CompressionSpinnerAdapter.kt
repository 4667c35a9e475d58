/*
 * Feeds the compression-quality Spinner. Each row ArrayAdapter builds is passed to
 * MainActivity.safeStyleSpinnerView, and dropdown rows also get extra padding.
 */
package com.obrotix.thrallvision.app.navigation

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.obrotix.thrallvision.app.MainActivity

class CompressionSpinnerAdapter(
    private val mainActivity: MainActivity,
    activity: Activity,
    items: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Styling runs on every call because ArrayAdapter may return a recycled convertView.
        val v = super.getView(position, convertView, parent)
        mainActivity.safeStyleSpinnerView(v, Color.WHITE, null)
        return v
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getDropDownView(position, convertView, parent)
        // Dropdown rows pass a background color as the third argument, where the closed view
        // passes null.
        mainActivity.safeStyleSpinnerView(v, Color.WHITE, Color.parseColor("#2A2A2A"))
        // Padding is in raw pixels, not dp.
        v.setPadding(24, 20, 24, 20)
        return v
    }
}
