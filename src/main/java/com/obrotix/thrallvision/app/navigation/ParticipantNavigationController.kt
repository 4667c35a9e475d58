/*
 * Builds the participant screen's two navigation surfaces in code and forwards choices to a
 * ParticipantNavigationListener. setupBottomNavigation adds a hidden five-item bar to a
 * caller-supplied FrameLayout. setupDrawer builds a scrollable side menu from buttons, views it
 * takes over from their current parents, and three stream-setting spinners. appDrawerLayout is
 * never assigned here, so the caller must set it before setupDrawer runs and before More is
 * tapped; otherwise the drawer is built but never attached and More does nothing. Two spinners
 * turn their position into a JPEG quality percent or a frame interval in milliseconds before
 * calling the listener.
 */
package com.obrotix.thrallvision.app.navigation

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import com.obrotix.thrallvision.app.MainActivity

class ParticipantNavigationController(
    private val activity: Activity,
    private val listener: ParticipantNavigationListener
) {
    /**
     * Must be assigned from outside. Every use is guarded by isInitialized, so an unset layout
     * quietly skips opening, closing and attaching the drawer.
     */
    lateinit var appDrawerLayout: DrawerLayout
    /**
     * Assigned early in setupDrawer and later wrapped in a ScrollView rather than added to the
     * drawer directly.
     */
    lateinit var drawerMenu: LinearLayout
    /**
     * Assigned at the end of setupBottomNavigation. It starts out GONE, so something else has to
     * make it visible.
     */
    lateinit var bottomAppNavigationBar: LinearLayout

    fun setupBottomNavigation(mainFrameLayoutContainer: FrameLayout, navHorizontalMargin: Int) {
        // Throws ClassCastException unless the activity passed to the constructor is a
        // MainActivity.
        val mainActivity = activity as MainActivity
        val bottomAppNavigation = LinearLayout(activity)
        // The bar is built hidden and only becomes visible when other code changes this.
        bottomAppNavigation.visibility = View.GONE
        bottomAppNavigation.orientation = LinearLayout.HORIZONTAL
        bottomAppNavigation.gravity = Gravity.CENTER
        bottomAppNavigation.setPadding(8, 8, 8, 8)
        bottomAppNavigation.background = mainActivity.getRoundedCardBackground("#F0121A2B", 18f)

        // Full width and pinned to the bottom, so the bar overlays the FrameLayout's other content
        // rather than taking space beside it.
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        // The caller supplies the side margins. The 16 bottom margin and the padding above are raw
        // pixels.
        params.setMargins(navHorizontalMargin, 0, navHorizontalMargin, 16)
        bottomAppNavigation.layoutParams = params

        // Local builder for one tappable icon-over-label cell. The action lambda is run on click.
        fun bottomAppItem(iconResId: Int, label: String, action: () -> Unit): LinearLayout {
            val item = LinearLayout(activity)
            item.orientation = LinearLayout.VERTICAL
            item.gravity = Gravity.CENTER
            item.isClickable = true
            item.isFocusable = true
            // The label doubles as the accessibility description, so screen readers announce the
            // same text that is shown.
            item.contentDescription = label
            item.background = mainActivity.getRoundedCardBackground("#263449", 12f)
            // Width 0 with weight 1 makes the five cells share the bar width equally. The 56 dp
            // height becomes 112 px at density 2.0.
            val itemParams = LinearLayout.LayoutParams(
                0,
                (56 * item.resources.displayMetrics.density).toInt(),
                1f
            )
            itemParams.setMargins(3, 0, 3, 0)
            item.layoutParams = itemParams

            val icon = ImageView(activity)
            icon.setImageResource(iconResId)
            icon.setColorFilter(Color.WHITE)
            // The 22 dp icon becomes 66 px at density 3.0.
            val iconSize = (22 * icon.resources.displayMetrics.density).toInt()
            icon.layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            item.addView(icon)

            val text = TextView(activity)
            text.text = label
            text.textSize = 9f
            text.setTextColor(Color.WHITE)
            text.gravity = Gravity.CENTER
            text.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            item.addView(text)
            item.setOnClickListener { action() }
            return item
        }

        // This cell is labelled HOME but navigates to ROLES. The drawer's Home button is the one
        // that sends HOME.
        bottomAppNavigation.addView(bottomAppItem(android.R.drawable.ic_menu_sort_by_size, "HOME") {
            listener.onNavigate(NavigationDestination.ROLES)
        })
        bottomAppNavigation.addView(bottomAppItem(android.R.drawable.ic_menu_camera, "Live POV") {
            listener.onNavigate(NavigationDestination.LIVE_POV)
        })
        bottomAppNavigation.addView(bottomAppItem(android.R.drawable.ic_btn_speak_now, "Operator") {
            listener.onNavigate(NavigationDestination.OPERATOR_CHAT)
        })
        bottomAppNavigation.addView(bottomAppItem(android.R.drawable.ic_menu_myplaces, "Contacts") {
            listener.onNavigate(NavigationDestination.CONTACTS)
        })
        // More does not call the listener; it only opens the start-side drawer when
        // appDrawerLayout has been set.
        bottomAppNavigation.addView(bottomAppItem(android.R.drawable.ic_menu_more, "More") {
            if (::appDrawerLayout.isInitialized) {
                appDrawerLayout.openDrawer(Gravity.START)
            }
        })

        // Added last, so a FrameLayout draws it above the children added before it.
        mainFrameLayoutContainer.addView(bottomAppNavigation)
        bottomAppNavigationBar = bottomAppNavigation
    }

    /**
     * Build order fixes the drawer's top-to-bottom order: six navigation buttons, the diagnostic
     * views, three spinners, the optional developer card, the session header, and a version line.
     */
    fun setupDrawer(
        diagnosticViews: List<View>,
        developerPanelCardView: View?,
        userSessionHeaderLayout: View
    ) {
        val mainActivity = activity as MainActivity
        // Create programmatic app drawer menu (Global Navigation)
        val menu = LinearLayout(activity)
        menu.orientation = LinearLayout.VERTICAL
        menu.setBackgroundColor(Color.parseColor("#1A1A1A"))
        menu.setPadding(40, 60, 40, 60)
        // 300 dp wide with START gravity, so DrawerLayout treats it as the start drawer. These
        // params move to the ScrollView further down.
        val drawerMenuParams = DrawerLayout.LayoutParams(
            (300 * mainActivity.resources.displayMetrics.density).toInt(),
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.START
        )
        menu.layoutParams = drawerMenuParams
        // Stored before the buttons are built because every addView below goes through the field.
        drawerMenu = menu

        val btnChat = Button(activity)
        btnChat.text = "Operator Chat"
        btnChat.setTextColor(Color.WHITE)
        btnChat.background = mainActivity.getRoundedCardBackground("#3A3A3A", 12f)
        // LinearLayout converts these FrameLayout params on addView. Because they are margin
        // params, the 16 px bottom gap between buttons is kept.
        val chatParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        chatParams.setMargins(0, 0, 0, 16)
        btnChat.layoutParams = chatParams
        // Each drawer button notifies the listener first, then closes the drawer if it is
        // attached.
        btnChat.setOnClickListener {
            listener.onNavigate(NavigationDestination.OPERATOR_CHAT)
            if (::appDrawerLayout.isInitialized) {
                appDrawerLayout.closeDrawer(Gravity.START)
            }
        }
        drawerMenu.addView(btnChat)

        val btnContacts = Button(activity)
        btnContacts.text = "Contacts"
        btnContacts.setTextColor(Color.WHITE)
        btnContacts.background = mainActivity.getRoundedCardBackground("#3A3A3A", 12f)
        val contactsParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        contactsParams.setMargins(0, 0, 0, 16)
        btnContacts.layoutParams = contactsParams
        btnContacts.setOnClickListener {
            listener.onNavigate(NavigationDestination.CONTACTS)
            if (::appDrawerLayout.isInitialized) {
                appDrawerLayout.closeDrawer(Gravity.START)
            }
        }
        drawerMenu.addView(btnContacts)

        val btnHome = Button(activity)
        btnHome.text = "Home (Consumer)"
        btnHome.setTextColor(Color.WHITE)
        btnHome.background = mainActivity.getRoundedCardBackground("#3A3A3A", 12f)
        val homeParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        homeParams.setMargins(0, 0, 0, 16)
        btnHome.layoutParams = homeParams
        btnHome.setOnClickListener {
            listener.onNavigate(NavigationDestination.HOME)
            if (::appDrawerLayout.isInitialized) {
                appDrawerLayout.closeDrawer(Gravity.START)
            }
        }
        drawerMenu.addView(btnHome)

        val btnDiagnostics = Button(activity)
        btnDiagnostics.text = "Diagnostics"
        btnDiagnostics.setTextColor(Color.WHITE)
        btnDiagnostics.background = mainActivity.getRoundedCardBackground("#3A3A3A", 12f)
        val diagnosticsParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        diagnosticsParams.setMargins(0, 0, 0, 16)
        btnDiagnostics.layoutParams = diagnosticsParams
        btnDiagnostics.setOnClickListener {
            listener.onNavigate(NavigationDestination.DIAGNOSTICS)
            if (::appDrawerLayout.isInitialized) {
                appDrawerLayout.closeDrawer(Gravity.START)
            }
        }
        drawerMenu.addView(btnDiagnostics)
        
        val btnVideoSettings = Button(activity)
        btnVideoSettings.text = "Video Settings"
        btnVideoSettings.setTextColor(Color.WHITE)
        btnVideoSettings.background = mainActivity.getRoundedCardBackground("#3A3A3A", 12f)
        val videoSettingsParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        videoSettingsParams.setMargins(0, 0, 0, 16)
        btnVideoSettings.layoutParams = videoSettingsParams
        btnVideoSettings.setOnClickListener {
            listener.onNavigate(NavigationDestination.VIDEO_SETTINGS)
            if (::appDrawerLayout.isInitialized) {
                appDrawerLayout.closeDrawer(Gravity.START)
            }
        }
        drawerMenu.addView(btnVideoSettings)
        
        val btnMetaAudioSetup = Button(activity)
        btnMetaAudioSetup.text = "Audio Link"
        btnMetaAudioSetup.setTextColor(Color.WHITE)
        btnMetaAudioSetup.background = mainActivity.getRoundedCardBackground("#3A3A3A", 12f)
        val metaAudioSetupParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        metaAudioSetupParams.setMargins(0, 0, 0, 16)
        btnMetaAudioSetup.layoutParams = metaAudioSetupParams
        btnMetaAudioSetup.setOnClickListener {
            listener.onNavigate(NavigationDestination.META_AUDIO_SETUP)
            if (::appDrawerLayout.isInitialized) {
                appDrawerLayout.closeDrawer(Gravity.START)
            }
        }
        drawerMenu.addView(btnMetaAudioSetup)

        // A View can have only one parent, so each view is detached before it is added; without
        // that, addView throws IllegalStateException.
        diagnosticViews.forEach { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            drawerMenu.addView(view)
        }

        val resolutionLabel = TextView(activity)
        resolutionLabel.text = "Target Resolution (Broadcaster Selected)"
        resolutionLabel.textSize = 10f
        resolutionLabel.setTextColor(Color.GRAY)
        resolutionLabel.setPadding(0, 8, 0, 2)
        drawerMenu.addView(resolutionLabel)

        val streamResolutionSpinner = Spinner(activity)
        streamResolutionSpinner.background = mainActivity.getRoundedCardBackground("#2A2A2A", 6f)
        streamResolutionSpinner.setPadding(20, 16, 20, 16)
        val resolutionSpinnerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        resolutionSpinnerParams.setMargins(0, 0, 0, 8)
        streamResolutionSpinner.layoutParams = resolutionSpinnerParams

        val resolutionOptions = listOf("LOW (360 x 640)", "MEDIUM (504 x 896)", "HIGH (720 x 1280)")
        val resolutionAdapter = ResolutionSpinnerAdapter(mainActivity, activity, resolutionOptions)
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        streamResolutionSpinner.adapter = resolutionAdapter
        // Position 2 is "HIGH (720 x 1280)" in resolutionOptions.
        streamResolutionSpinner.setSelection(2) // HIGH resolution strictly by default
        drawerMenu.addView(streamResolutionSpinner)

        val compressionLabel = TextView(activity)
        compressionLabel.text = "Video Compression Quality (Broadcaster Selected)"
        compressionLabel.textSize = 10f
        compressionLabel.setTextColor(Color.GRAY)
        compressionLabel.setPadding(0, 8, 0, 2)
        drawerMenu.addView(compressionLabel)

        val streamCompressionSpinner = Spinner(activity)
        streamCompressionSpinner.background = mainActivity.getRoundedCardBackground("#2A2A2A", 6f)
        streamCompressionSpinner.setPadding(20, 16, 20, 16)
        val compressionSpinnerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        compressionSpinnerParams.setMargins(0, 0, 0, 8)
        streamCompressionSpinner.layoutParams = compressionSpinnerParams

        val compressionOptions = listOf("Low (30% Quality)", "Medium (60% Quality)", "High (85% Quality, Clear)", "Ultra (95% Quality, HD)")
        val compressionAdapter = CompressionSpinnerAdapter(mainActivity, activity, compressionOptions)
        compressionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        streamCompressionSpinner.adapter = compressionAdapter
        // Spinner reports its selection when it is laid out, so the listener set below normally
        // fires once with position 2 and sends 85 at startup.
        streamCompressionSpinner.setSelection(2) // HIGH quality strictly by default
        streamCompressionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions follow compressionOptions order and match the percents in the labels.
                // An unexpected position falls back to 85, the same as the default.
                val quality = when(position) {
                    0 -> 30
                    1 -> 60
                    2 -> 85
                    3 -> 95
                    else -> 85
                }
                listener.onUpdateJpegCompression(quality)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        drawerMenu.addView(streamCompressionSpinner)

        val frameRateLabel = TextView(activity)
        frameRateLabel.text = "Target Frame Rate (Broadcaster Selected)"
        frameRateLabel.textSize = 10f
        frameRateLabel.setTextColor(Color.GRAY)
        frameRateLabel.setPadding(0, 8, 0, 2)
        drawerMenu.addView(frameRateLabel)

        val streamFrameRateSpinner = Spinner(activity)
        streamFrameRateSpinner.background = mainActivity.getRoundedCardBackground("#2A2A2A", 6f)
        streamFrameRateSpinner.setPadding(20, 16, 20, 16)
        val frameRateSpinnerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        frameRateSpinnerParams.setMargins(0, 0, 0, 12)
        streamFrameRateSpinner.layoutParams = frameRateSpinnerParams

        val frameRateOptions = listOf("15 FPS", "7 FPS", "24 FPS", "30 FPS", "2 FPS")
        val frameRateAdapter = FrameRateSpinnerAdapter(mainActivity, activity, frameRateOptions)
        // No dropdown resource is set, so dropdown rows reuse simple_spinner_item, unlike the
        // other two spinners.
        streamFrameRateSpinner.adapter = frameRateAdapter
        streamFrameRateSpinner.setSelection(3) // 30 FPS strictly by default
        streamFrameRateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each value is 1000 divided by the FPS and truncated, so 15 FPS gives 66 ms and 7
                // FPS gives 142 ms. The list is not in ascending order, so reordering
                // frameRateOptions means changing this mapping too. Unknown positions fall back to
                // 41 ms.
                val ms = when(position) {
                    0 -> 66L  // 15 FPS
                    1 -> 142L // 7 FPS
                    2 -> 41L  // 24 FPS
                    3 -> 33L  // 30 FPS
                    4 -> 500L // 2 FPS
                    else -> 41L
                }
                listener.onUpdateFpsLimit(ms)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        drawerMenu.addView(streamFrameRateSpinner)

        // Lets a long menu scroll. isFillViewport stretches the menu to at least the drawer
        // height.
        val drawerScroll = ScrollView(activity)
        drawerScroll.isFillViewport = true
        // Order matters: the ScrollView first takes over the 300 dp START params built for the
        // menu, then the menu gets plain params that suit a ScrollView child.
        drawerScroll.layoutParams = drawerMenu.layoutParams
        drawerMenu.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The developer card is optional. When present, it is detached and moved into the drawer
        // like the diagnostic views.
        developerPanelCardView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            drawerMenu.addView(it)
        }
        (userSessionHeaderLayout.parent as? ViewGroup)?.removeView(userSessionHeaderLayout)
        // The session header is taken from its current parent and placed below the spinners.
        drawerMenu.addView(userSessionHeaderLayout)

        // The ScrollView reaches the drawer only if appDrawerLayout is already set; otherwise the
        // whole menu is built but not shown.
        drawerScroll.addView(drawerMenu)
        if (::appDrawerLayout.isInitialized) {
            appDrawerLayout.addView(drawerScroll)
        }

        // Added after the menu is attached, which still works because drawerMenu is the same live
        // view, so this text ends up last.
        val versionTag = TextView(activity)
        versionTag.text = "ThrallVISION\nv1.0.86-VIDEO-test \u2022 Build 640"
        versionTag.textSize = 12f
        versionTag.setTextColor(Color.GRAY)
        versionTag.gravity = Gravity.CENTER
        versionTag.setPadding(0, 16, 0, 24)
        drawerMenu.addView(versionTag)
    }
}
