/*
 * Builds and drives the app's entry flow: a first-run animated splash with a startup sound and
 * spoken greeting, a scrolling role chooser of option cards with a hands-free operator switch,
 * capture-device dialogs, and the hand-off to sign-in or the chosen role's destination. initialize
 * must run first, since it creates both layouts and stacks the splash above the chooser in the
 * given container. Dismissing the splash stops audio and speech, slides it away and, once
 * permissions are granted, routes to the chooser or to authentication through the listener. A role
 * pick may pass through the remembered-device prompt, a Bluetooth permission request or the device
 * chooser; the confirming choice in each dialog ends in completeEntryRoleSelection, which persists
 * the role and either proceeds or requires sign-in. Most state lives on MainActivity and in the
 * ThrallPrefs shared preferences, which this class reads and writes directly.
 */
package com.obrotix.thrallvision.app.journey

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.R
import com.obrotix.thrallvision.app.SessionStateRepository
import com.meta.wearable.dat.core.types.RegistrationState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Apart from the two entry layouts, the operator switch and the startup player, it keeps no view
 * state of its own; it reads and changes MainActivity fields directly and reports role, device,
 * permission and authentication decisions to the listener.
 */
class ParticipantJourneyController(
    internal val activity: MainActivity,
    internal val listener: ParticipantJourneyListener
) {
    /**
     * Constant switch for the startup sound; when false, playFiveSecondSplashSound plays nothing
     * and instead schedules the splash dismissal after 7 seconds.
     */
    private val STARTUP_GLISSANDO_ENABLED = true
    /**
     * The startup sound's player while it may still be playing; each release path clears it only
     * if it still points at the player being released, so dismissWelcomeExperience can stop it at
     * any moment.
     */
    private var startupPlayer: android.media.MediaPlayer? = null
    /**
     * Raised only while setRoleChooserOperatorSwitchCheckedProgrammatically changes the switch, so
     * the switch listener skips persisting the value and starting or stopping the operator.
     */
    private var isRoleChooserSwitchProgrammaticUpdate: Boolean = false
    /**
     * Null until buildWelcomeScreenLayout creates the switch; setting it before then does nothing
     * because of the safe call.
     */
    private var operatorToggle: Switch? = null
    /**
     * One-shot guard per controller instance: the sound plays at most once even though both
     * initialize and buildWelcomeExperience ask for it.
     */
    private var startupGlissandoPlayed = false
    
    /**
     * Created by initialize; showRoleChooserFromSetup uses it without checking, so initialize must
     * have run, while showLoginScreenFromEntry checks first.
     */
    lateinit var welcomeScreenLayout: android.widget.LinearLayout
    /**
     * On later runs this is a detached, hidden placeholder, so the visibility checks elsewhere
     * treat the splash as absent.
     */
    lateinit var welcomeExperienceLayout: FrameLayout

    /**
     * CompoundButton.setChecked calls the change listener synchronously when the state changes, so
     * the flag is raised around the assignment and lowered right after; if the state already
     * matches, no callback fires.
     */
    fun setRoleChooserOperatorSwitchCheckedProgrammatically(checked: Boolean) {
        isRoleChooserSwitchProgrammaticUpdate = true
        operatorToggle?.isChecked = checked
        isRoleChooserSwitchProgrammaticUpdate = false
    }

    /**
     * Resyncs the switch with the stored preference, defaulting to true when nothing is stored,
     * without persisting it again or calling the operator.
     */
    fun onResume() {
        val operatorPref = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
        setRoleChooserOperatorSwitchCheckedProgrammatically(operatorPref.getBoolean("operator_pref_role_chooser", true))
    }

    /**
     * Adding order sets the drawing order in the FrameLayout: the role chooser goes in first and
     * starts hidden, and the splash goes in second so it covers the chooser. Both lateinit fields
     * are assigned here before any delayed callback can read them.
     */
    fun initialize(mainFrameLayoutContainer: FrameLayout, isFirstRun: Boolean) {
        welcomeScreenLayout = buildWelcomeScreenLayout()
        mainFrameLayoutContainer.addView(welcomeScreenLayout)

        welcomeExperienceLayout = buildWelcomeExperience(isFirstRun)
        mainFrameLayoutContainer.addView(welcomeExperienceLayout)

        // Play the startup sound while the first entry splash layout is visible
        if (welcomeExperienceLayout.visibility == View.VISIBLE) {
            // No-op when buildWelcomeExperience already played the sound; the splash is only
            // visible on the first run, so later runs get neither the sound nor the greeting from
            // this block.
            playStartupGlissandoOnce()
            
            // On first run, speak the operator welcome guidance
            activity.window.decorView.postDelayed({
                // Double check if welcome exp is still active
                if (::welcomeExperienceLayout.isInitialized && welcomeExperienceLayout.visibility == View.VISIBLE) {
                    // The 2.8 second delay lets the sound and the fade-in play first; the recheck
                    // skips the greeting once the splash has been hidden.
                    activity.joanSpeechCoordinator.speak(
                        "Welcome to ThrallVISION. I'm Joan Clarice, your operator. I'm here to help you extend your presence—or borrow someone else's—wherever you need it. I'll stay with you as you explore, go live, host a Vantage, or run a Mission. When you're ready, tap Begin.",
                        R.raw.joan_welcome_orient
                    )
                }
            }, 2800)
        }
        
        // Safety timer to dismiss after ~24s if the welcome experience is still showing
        activity.window.decorView.postDelayed({
            // Fires the dismissal only while the splash is still showing; on later runs the hidden
            // placeholder makes this timer a no-op.
            if (::welcomeExperienceLayout.isInitialized && welcomeExperienceLayout.visibility == View.VISIBLE) {
                dismissWelcomeExperience()
            }
        }, 24_000)
    }

    /**
     * Builds the hidden role chooser: a full-screen column holding a scroll view with the hero
     * header, headline, operator switch and six option cards. Sizes are dp multiplied by the
     * display density, e.g. 16dp at density 2.5 becomes 40px.
     */
    private fun buildWelcomeScreenLayout(): android.widget.LinearLayout {
        val density = activity.resources.displayMetrics.density
        val welcomeRoot = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.parseColor("#0F172A"))
            // Starts hidden; showRoleChooserFromSetup is what makes it visible.
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        val welcomeScroll = android.widget.ScrollView(activity).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            )
            isFillViewport = true
            clipToPadding = false
            // Bottom padding of 100dp, 300px at density 3, with clipToPadding off, lets the last
            // card scroll clear of the bottom edge while content still draws inside the padding
            // area.
            setPadding(0, 0, 0, (100 * density).toInt())
        }

        val welcomeContent = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (20 * density).toInt())
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Hero Header with Glasses image & prominent global hamburger menu
        val heroContainer = FrameLayout(activity).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (110 * density).toInt()
            ).apply {
                setMargins(0, 0, 0, (24 * density).toInt())
            }
        }

        val heroImage = ImageView(activity).apply {
            setImageResource(R.drawable.vantage_glasses_roles)
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // clipToOutline clips the cropped picture to the outline of the background set on the
            // next line.
            clipToOutline = true
            background = activity.getRoundedCardBackground("#0F172A", 16f)
        }
        heroContainer.addView(heroImage)

        // Floating compact and semantic Global Hamburger Menu for welcome page
        val hamburgerButton = TextView(activity).apply {
            text = " ☰ "
            textSize = 24f
            setTextColor(Color.parseColor("#00E5FF"))
            setTypeface(Typeface.DEFAULT_BOLD)
            gravity = Gravity.CENTER
            // 48dp minimum width and height give the menu a full-size touch target; elevation 8
            // lifts it above the hero image in the same frame.
            minimumWidth = (48 * density).toInt()
            minimumHeight = (48 * density).toInt()
            setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
            background = activity.getRoundedCardBackground("#1E293B", 10f)
            isClickable = true
            isFocusable = true
            contentDescription = "Global Navigation Menu"
            elevation = 8f

            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START or Gravity.TOP
                setMargins((12 * density).toInt(), (12 * density).toInt(), 0, 0)
            }
            setOnClickListener {
                // Plays the confirmation sound before opening the drawer, the same order the
                // option cards use.
                activity.playButtonClickConfirmSound("Menu")
                activity.openGlobalNavigationDrawer()
            }
        }
        heroContainer.addView(hamburgerButton)

        welcomeContent.addView(heroContainer)

        // Spatial headings and descriptions
        val welcomeHeadline = TextView(activity).apply {
            text = "What would you like to do today?"
            textSize = 24f
            letterSpacing = 0.01f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, (4 * density).toInt())
        }
        welcomeContent.addView(welcomeHeadline)

        val welcomeSubtitle = TextView(activity).apply {
            text = "Choose how you'd like to participate right now. You can switch anytime."
            textSize = 14f
            setTextColor(Color.parseColor("#94A3B8"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, (24 * density).toInt())
        }
        welcomeContent.addView(welcomeSubtitle)

        // The same ThrallPrefs key is written by the switch and reread in onResume; true is the
        // default in every read.
        val operatorPref = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
        val operatorSwitchLayout = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, (24 * density).toInt())
        }
        val operatorLabel = TextView(activity).apply {
            text = "Hands-Free Operator"
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(0, 0, (8 * density).toInt(), 0)
        }
        operatorSwitchLayout.addView(operatorLabel)

        operatorToggle = Switch(activity).apply {
            // Set before the listener is attached, so restoring the stored value at build time
            // fires no callback.
            isChecked = operatorPref.getBoolean("operator_pref_role_chooser", true)
            setOnCheckedChangeListener { _, isChecked ->
                if (isRoleChooserSwitchProgrammaticUpdate) return@setOnCheckedChangeListener
                // Persisted before acting, so onResume restores the user's latest choice.
                operatorPref.edit().putBoolean("operator_pref_role_chooser", isChecked).apply()
                
                if (isChecked) {
                    // Turning on starts a LAUNCH_GUIDE operator call unless that mode is already
                    // active, so repeated toggles do not open a second call; turning off stops
                    // speech and disconnects the a2a client if there is one.
                    if (activity.activeOperatorConversationMode != MainActivity.OperatorConversationMode.LAUNCH_GUIDE) {
                        activity.triggerOperatorCall(mode = MainActivity.OperatorConversationMode.LAUNCH_GUIDE)
                    }
                } else {
                    activity.stopSpeechSafely()
                    activity.a2aClient?.disconnect()
                }
            }
        }
        operatorSwitchLayout.addView(operatorToggle)
        welcomeContent.addView(operatorSwitchLayout)

        // Function to create consistent horizontal option cards
        fun createCard(titleText: String, contextText: String, descText: String, imageRes: Int, onCardClick: () -> Unit): View {
            val card = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                background = activity.getRoundedCardBackground("#1E293B", 16f)
                setPadding(0, 0, 0, 0)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, (8 * density).toInt())
                }
                // 92dp minimum height; the 80dp-wide image stretches to the card's full height
                // through MATCH_PARENT.
                minimumHeight = (92 * density).toInt()
                isClickable = true
                isFocusable = true
                clipToOutline = true
                elevation = 4f
                setOnClickListener {
                    activity.playButtonClickConfirmSound("Select Role")
                    onCardClick()
                }
            }

            // ImageView on left
            val iv = ImageView(activity).apply {
                setImageResource(imageRes)
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    (80 * density).toInt(),
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT
                )
                clipToOutline = true
                background = activity.getRoundedCardBackground("#1E293B", 16f)
            }
            card.addView(iv)

            // TextContent column on right
            val contentCol = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding((16 * density).toInt(), (12 * density).toInt(), (16 * density).toInt(), (12 * density).toInt())
                gravity = Gravity.CENTER_VERTICAL
            }

            val tvContext = TextView(activity).apply {
                text = contextText
                textSize = 11f
                setTextColor(Color.parseColor("#94A3B8"))
                setTypeface(Typeface.DEFAULT_BOLD)
                setPadding(0, 0, 0, (2 * density).toInt())
            }
            contentCol.addView(tvContext)

            val tvTitle = TextView(activity).apply {
                text = titleText
                textSize = 16f
                setTextColor(Color.WHITE)
                setTypeface(Typeface.DEFAULT_BOLD)
                setPadding(0, 0, 0, (2 * density).toInt())
            }
            contentCol.addView(tvTitle)

            val tvDesc = TextView(activity).apply {
                text = descText
                textSize = 12f
                setTextColor(Color.parseColor("#CBD5E1"))
                setLineSpacing(2f, 1.1f)
                // The description is capped at two lines with a trailing ellipsis, so long texts
                // do not grow the card.
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            contentCol.addView(tvDesc)

            card.addView(contentCol)
            return card
        }

        // The role strings passed to beginEntryRoleSelection are matched literally there, in
        // completeEntryRoleSelection and in proceedToDestination, so renaming one here changes
        // which branch it takes.
        val seeerCard = createCard(
            titleText = "Share my view",
            contextText = "See'er",
            descText = "Let others experience what you see, live.",
            imageRes = R.drawable.seeer_hero
        ) {
            beginEntryRoleSelection("Seeer")
        }

        val watcherCard = createCard(
            titleText = "Explore",
            contextText = "Watch'er",
            descText = "Experience a place, event, or situation through another Participant's perspective.",
            imageRes = R.drawable.watcher_hero
        ) {
            beginEntryRoleSelection("Watcher")
        }

        val missionCard = createCard(
            titleText = "Run Missions",
            contextText = "Missions",
            descText = "Take on authorized field Missions and get compensated for your time.",
            imageRes = R.drawable.missions_hero
        ) {
            beginEntryRoleSelection("MissionRun")
        }

        val vantageHostCard = createCard(
            titleText = "Host a Vantage",
            contextText = "Live Vantage Host",
            descText = "Open a trusted live perspective from a place or experience for others to explore.",
            imageRes = R.drawable.live_vantage_host_card
        ) {
            beginEntryRoleSelection("LiveVantage")
        }

        // Guest is routed like Watcher: no device selection and, in completeEntryRoleSelection, no
        // sign-in requirement.
        val guestCard = createCard(
            titleText = "Explore ThrallVISION",
            contextText = "Guest",
            descText = "Experience ThrallVISION without an account.",
            imageRes = R.drawable.watcher_hero
        ) {
            beginEntryRoleSelection("Guest")
        }

        // The dashboard card skips role selection entirely and opens the dashboard directly.
        val dashboardShortcut = createCard(
            titleText = "My ThrallVISION",
            contextText = "My Dashboard",
            descText = "Your Missions, account, and activity.",
            imageRes = R.drawable.my_thrallvision_dashboard
        ) {
            activity.openMyThrallVisionDashboard()
        }

        // Adding order sets the on-screen order, which differs from the declaration order: the
        // dashboard card comes before the guest card.
        welcomeContent.addView(seeerCard)
        welcomeContent.addView(watcherCard)
        welcomeContent.addView(missionCard)
        welcomeContent.addView(vantageHostCard)
        welcomeContent.addView(dashboardShortcut)
        welcomeContent.addView(guestCard)

        welcomeScroll.addView(welcomeContent)
        welcomeRoot.addView(welcomeScroll)

        return welcomeRoot
    }

    /**
     * Returns a hidden empty frame when isFirstRun is false, so initialize still has a layout to
     * add and every visibility check treats the splash as gone. On the first run it starts the
     * sound and builds a splash whose pieces fade in one after another.
     */
    private fun buildWelcomeExperience(isFirstRun: Boolean): FrameLayout {
        if (!isFirstRun) {
            return FrameLayout(activity).apply {
                visibility = View.GONE
            }
        }

        // Started while the splash is built, before initialize adds it; the once-guard turns
        // initialize's own call into a no-op.
        playStartupGlissandoOnce()

        val welcomeRoot = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Clickable so taps on the splash are consumed here instead of reaching the role
            // chooser underneath, and so the root click listener below can dismiss it.
            isClickable = true
        }

        val welcomeMountain = ImageView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setImageResource(R.drawable.vantage_glasses_splash)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Starting above 1 and growing to 1.10 keeps the image larger than the frame while it
            // drifts up 18dp over 4.8 seconds; e.g. on a 700dp-tall frame 1.10 adds 35dp above and
            // below, more than the 18dp shift, so no edge is uncovered.
            scaleX = 1.04f
            scaleY = 1.04f
        }
        welcomeRoot.addView(welcomeMountain)

        // SUBTLE CINEMATIC PARALLAX / PAN (restrained, professional)
        welcomeMountain.animate()
            .scaleX(1.10f)
            .scaleY(1.10f)
            .translationYBy(-18f * activity.resources.displayMetrics.density)
            .setDuration(4800)
            .setInterpolator(LinearInterpolator())
            .start()

        welcomeRoot.addView(View(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // A three-stop top-to-bottom gradient drawn over the image and under the text.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#26020617"),
                    Color.parseColor("#78020617"),
                    Color.parseColor("#D9020617")
                )
            )
        })

        val welcomeContent = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // These paddings are raw pixels, unlike the density-scaled padding of the BEGIN
            // button.
            setPadding(40, 0, 40, 0)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        val welcomeTitle = TextView(activity).apply {
            text = "ThrallVISION"
            textSize = 28f
            letterSpacing = 0.02f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
            gravity = Gravity.CENTER
            // Each element starts transparent and fades in with a growing delay: title at 220ms,
            // tag 360, tagline 620, list 1050 and BEGIN 1300, so the button is fully visible after
            // 2.1 seconds.
            alpha = 0f 
            animate().alpha(1f).setStartDelay(220).setDuration(1000).start() 
        }
        welcomeContent.addView(welcomeTitle)

        val welcomeTag = TextView(activity).apply {
            text = "v1.0.86-VIDEO-test • Build 640"
            textSize = 12f
            letterSpacing = 0.08f
            setTextColor(Color.parseColor("#94A3B8"))
            gravity = Gravity.CENTER
            setPadding(0, 8, 0, 0)
            alpha = 0f
            animate().alpha(1f).setStartDelay(360).setDuration(800).start()
        }
        welcomeContent.addView(welcomeTag)

        val welcomeSystem = TextView(activity).apply {
            text = "One platform, four powerful services.\n"
            textSize = 16f
            letterSpacing = 0.01f
            setTextColor(Color.parseColor("#E2E8F0"))
            gravity = Gravity.CENTER
            setPadding(8, 16, 8, 12)
            alpha = 0f
            animate().alpha(1f).setStartDelay(620).setDuration(900).start()
        }
        welcomeContent.addView(welcomeSystem)

        val welcomeSequentialList = TextView(activity).apply {
            text = "• See the World: Experience live events through the eyes of others.\n\n" +
                   "• Go Live: Share your POV and get paid instantly.\n\n" +
                   "• Run Missions: Accept paid gigs that fit your schedule.\n\n" +
                   "• Host Vantages: Command live sessions securely.\n\n" +
                   "• AI Operator: Command your streams hands-free."
            textSize = 14f
            setTextColor(Color.parseColor("#CBD5E1"))
            gravity = Gravity.START
            setPadding(16, 0, 16, 34)
            alpha = 0f
            animate().alpha(1f).setStartDelay(1050).setDuration(900).start()
        }
        welcomeContent.addView(welcomeSequentialList)

        val density = activity.resources.displayMetrics.density
        val welcomeProceedButton = Button(activity).apply {
            text = "BEGIN"
            textSize = 15f
            letterSpacing = 0.05f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
            background = activity.getRoundedCardBackground("#0284C7", 14f)
            setPadding((32 * density).toInt(), (12 * density).toInt(), (32 * density).toInt(), (12 * density).toInt())
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, (8 * density).toInt(), 0, (16 * density).toInt())
            }
            alpha = 0f
            animate().alpha(1f).setStartDelay(1300).setDuration(800).start()
            // BEGIN and the root click both call dismissWelcomeExperience; its alpha check makes a
            // second call during the slide a no-op.
            setOnClickListener {
                dismissWelcomeExperience()
            }
        }
        welcomeContent.addView(welcomeProceedButton)

        welcomeRoot.addView(welcomeContent)
        activity.alignEntryHeadline(welcomeRoot, welcomeContent, welcomeTitle)

        welcomeRoot.setOnClickListener {
            dismissWelcomeExperience()
        }

        return welcomeRoot
    }

    /**
     * Only the first call per controller reaches playFiveSecondSplashSound; the flag is set before
     * playing, so a failure to play is not retried.
     */
    internal fun playStartupGlissandoOnce() {
        if (startupGlissandoPlayed) return
        startupGlissandoPlayed = true
        Log.i("ParticipantJourney", "[STARTUP-GLISSANDO] Triggering playStartupGlissandoOnce")
        playFiveSecondSplashSound()
    }

    /**
     * Plays the startup sound once, capped at 6 seconds, and clears startupPlayer when done. When
     * the sound is disabled, cannot be created or throws, it schedules dismissWelcomeExperience
     * instead, after 7 or 4 seconds, so the splash goes away well before the 24 second timer.
     */
    private fun playFiveSecondSplashSound() {
        if (!STARTUP_GLISSANDO_ENABLED) {
            Log.i("ParticipantJourney", "[STARTUP-GLISSANDO] STARTUP_GLISSANDO_ENABLED=false")
            activity.window.decorView.postDelayed({ dismissWelcomeExperience() }, 7000L)
            return
        }

        try {
            val audioAttrs = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // MediaPlayer.create returns null instead of throwing when the resource cannot be
            // prepared, which the else branch handles; AUDIO_SESSION_ID_GENERATE gives the player
            // its own audio session.
            val player = android.media.MediaPlayer.create(
                activity,
                R.raw.tv_brand_open_glissando,
                audioAttrs,
                android.media.AudioManager.AUDIO_SESSION_ID_GENERATE
            )
            if (player != null) {
                startupPlayer = player
                // The glissando is decorative; no audio focus is requested.
                player.setVolume(1.0f, 1.0f)
                // Completion and error both release the player and clear the field only if it
                // still holds this player.
                player.setOnCompletionListener {
                    try { it.release() } catch (_: Throwable) {}
                    if (startupPlayer === it) startupPlayer = null
                }
                // The listener returns true to mark the error handled, so MediaPlayer does not
                // also call the completion listener.
                player.setOnErrorListener { mp, what, extra ->
                    Log.e("ParticipantJourney", "[STARTUP-GLISSANDO] MediaPlayer error: what=$what extra=$extra")
                    try { mp.release() } catch (_: Throwable) {}
                    if (startupPlayer === mp) startupPlayer = null
                    true
                }
                player.start()
                Log.i("ParticipantJourney", "[STARTUP-GLISSANDO] Glissando playing successfully (duration=${player.duration}ms)")
                
                // Stops playback after 6 seconds whatever the clip's length; the try absorbs the
                // exception that isPlaying throws when a listener has already released the player.
                activity.window.decorView.postDelayed({
                    try {
                        if (player.isPlaying) player.stop()
                        player.release()
                    } catch (_: Throwable) {}
                    if (startupPlayer === player) startupPlayer = null
                }, 6000L)
            } else {
                Log.e("ParticipantJourney", "[STARTUP-GLISSANDO] MediaPlayer.create returned null for tv_brand_open_glissando")
                // Without a player there is no sound to wait for, so the splash is dismissed after
                // 4 seconds.
                activity.window.decorView.postDelayed({ dismissWelcomeExperience() }, 4000L)
            }
        } catch (err: Throwable) {
            Log.e("ParticipantJourney", "[STARTUP-GLISSANDO] Error playing startup glissando: ${err.message}", err)
            activity.window.decorView.postDelayed({ dismissWelcomeExperience() }, 4000L)
        }
    }

    /**
     * Tears down audio even when the splash is not showing, then, only for a visible, fully opaque
     * splash, slides it 180dp up while fading it out over 1065ms. Permissions are read once before
     * the animation, and the end action uses those values to choose between the role chooser, a
     * session restore and the sign-in request.
     */
    fun dismissWelcomeExperience() {
        // Speech stops on every call, including the safety timer and the sound fallbacks, even
        // when the guard below returns early.
        activity.stopSpeechSafely()
        // Stop + release the startup sound immediately on Begin.
        try {
            startupPlayer?.let {
                if (it.isPlaying) it.stop()
                it.release()
            }
            startupPlayer = null
        } catch (_: Throwable) {}

        // The slide-out and the auth routing below run only while the welcome layout is visible and
        // not already sliding out (its alpha is below 1 until the end action hides it).
        if (!::welcomeExperienceLayout.isInitialized || welcomeExperienceLayout.visibility != View.VISIBLE || welcomeExperienceLayout.alpha < 1f) return

        // Ask for location and microphone if either is missing; the role chooser
        // only follows the welcome experience once both are granted.
        val locationGranted = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val microphoneGranted = activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Missing either permission asks the listener, and the end action then skips routing
        // entirely, leaving the next step to the permission handling.
        if (!locationGranted || !microphoneGranted) {
            listener.onInitialPermissionsRequired()
        }

        // At density 2.5 the slide is 450px; since alpha drops below 1 as soon as the animation
        // runs, repeated dismiss calls return at the guard above.
        welcomeExperienceLayout.animate()
            // Slide up and fade out
            .translationYBy(-180f * activity.resources.displayMetrics.density)
            .alpha(0f)
            .setDuration(1065)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // Restores alpha and translation after hiding, so the guard's full-opacity test
                // passes again if the splash is ever shown later.
                welcomeExperienceLayout.visibility = View.GONE
                welcomeExperienceLayout.alpha = 1f
                welcomeExperienceLayout.translationY = 0f

                // Without an authenticated session, try restoring it before asking for sign-in.
                if (
                    !activity.isAuthValidationPending &&
                    locationGranted &&
                    microphoneGranted
                ) {
                    // Skipped while the activity is still validating authentication. An existing
                    // session goes straight to the chooser; otherwise a restore is tried on the
                    // main thread with ensureFreshToken(false) and the session is checked again,
                    // and only its absence asks the listener for sign-in.
                    if (activity.secureSessionStore.hasAuthenticatedSession()) {
                        showRoleChooserFromSetup()
                    } else if (activity.secureSessionStore.canAttemptSessionRestoration()) {
                        activity.lifecycleScope.launch(Dispatchers.Main) {
                            activity.ensureFreshToken(false)
                            if (activity.secureSessionStore.hasAuthenticatedSession()) {
                                showRoleChooserFromSetup()
                            } else {
                                listener.onAuthenticationRequired()
                            }
                        }
                    } else {
                        listener.onAuthenticationRequired()
                    }
                }
            }
            .start()
    }

    /**
     * Routes a validated session to the role chooser: immediately when the splash is absent or
     * hidden, else after the same 180dp slide-up and fade. It does not stop speech or the startup
     * sound, check permissions or reset the splash's alpha and translation.
     */
    fun dismissWelcomeExperienceForValidatedSession() {
        if (!::welcomeExperienceLayout.isInitialized || welcomeExperienceLayout.visibility != View.VISIBLE) {
            showRoleChooserFromSetup()
            return
        }

        welcomeExperienceLayout.animate()
            .translationYBy(-180f * activity.resources.displayMetrics.density)
            .alpha(0f)
            .setDuration(1065)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                welcomeExperienceLayout.visibility = View.GONE
                showRoleChooserFromSetup()
            }
            .start()
    }

    /**
     * Hides the activity's setup, consumer home, mission and root scroll views and shows the
     * chooser at full opacity and zero offset, in case an earlier fade left it transparent or
     * shifted. It uses these lateinit views and welcomeScreenLayout without initialization checks,
     * so initialize must have run.
     */
    fun showRoleChooserFromSetup() {
        // Unified helper to hide all entry decks / setup panels and display the welcome page picker.
        activity.vantageSetupScreenLayout.visibility = View.GONE
        activity.consumerHomeContainer.visibility = View.GONE
        activity.missionRunContainer.visibility = View.GONE
        welcomeScreenLayout.alpha = 1f
        welcomeScreenLayout.translationY = 0f
        welcomeScreenLayout.visibility = View.VISIBLE
        activity.rootScrollView.visibility = View.GONE

        // Hide bottom menu items so no duplicate menus stack during the welcoming page
        activity.roleNavigationBar?.visibility = View.GONE
        activity.bottomAppNavigationBar?.visibility = View.GONE
        activity.topHamburgerButton?.visibility = View.GONE

        // Records RoleChooser through rememberAuthenticatedDestination, then calls
        // enforceCurrentPageOperatorPreference once the chooser is the visible page.
        activity.rememberAuthenticatedDestination("RoleChooser")
        activity.enforceCurrentPageOperatorPreference()
    }

    /**
     * Entry point for every role card. Watcher-like roles and Guest skip device selection; the
     * others get the remembered-device prompt if a device name is known, else a Nearby devices
     * permission request on Android 12 and later when permissions are missing, else the device
     * chooser.
     */
    fun beginEntryRoleSelection(role: String) {
        if (activity.activeOperatorConversationMode == MainActivity.OperatorConversationMode.LAUNCH_GUIDE) {
            // While the operator is guiding the launch, it is told which role was picked.
            activity.a2aClient?.sendTextPrompt("SYSTEM_UI_UPDATE: User selected role '$role'. Now checking device connection or permissions.")
        }
        // signalRManager gets the role before any dialog, so it is set even if the user later
        // backs out.
        activity.signalRManager.setRole(role)

        // Case-insensitive substring match: "Watcher" and any role containing watcher or watch'er
        // count, as does "Guest"; e.g. "MissionRun" is false and goes on to device selection.
        val isWatcher = role == "Watcher" || role.lowercase().contains("watcher") || role.lowercase().contains("watch'er") || role == "Guest"
        if (isWatcher) {
            completeEntryRoleSelection(role)
            return
        }

        // Offer the remembered capture device before the chooser
        val prefs = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
        // The in-memory name wins over the stored one; a blank or missing name falls through to
        // the permission check, which the remembered-device path does not perform.
        val remembered = activity.userSelectedDeviceName ?: prefs.getString("selected_device_name", null)
        if (!remembered.isNullOrBlank()) {
            showRememberedCaptureDeviceConfirmation(role, remembered)
            return
        }

        // Permission check for Android 12+ Nearby devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12
            // (API 31); the listener receives the role and just the missing ones.
            val missingPermissions = listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            ).filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            if (missingPermissions.isNotEmpty()) {
                listener.onNearbyDevicesPermissionRequired(role, missingPermissions.toTypedArray())
                return
            }
        }

        showCaptureDeviceChooser(role)
    }

    /**
     * Builds a single-choice dialog with bonded Bluetooth devices whose names match first, then
     * eligible SDK devices, then the phone's rear and front cameras, and hands the confirmed entry
     * to handleCaptureDeviceChoice.
     */
    fun showCaptureDeviceChooser(role: String) {
        activity.ensureSdkInitialized()
        activity.populateDeviceDropdown()

        // Start registration if the app is not registered yet.
        if (activity.latestRegistrationState != RegistrationState.REGISTERED) {
            // Registration is attempted when not registered; runCatching discards any failure so
            // the dialog still opens.
            runCatching { activity.startRegistration() }
        }

        // A linked set drops duplicates across the three sources while keeping the first-seen
        // order; each SDK read is wrapped so a failing source contributes nothing.
        val discovered = linkedSetOf<com.meta.wearable.dat.core.types.DeviceIdentifier>()
        discovered.addAll(activity.discoveredDevices)
        runCatching { discovered.addAll(com.meta.wearable.dat.core.Wearables.devices.value) }
        runCatching { discovered.addAll(com.meta.wearable.dat.core.Wearables.devicesMetadata.keys) }

        // Only candidates whose appEligibility is true are listed.
        val candidates = discovered.map { identifier ->
            identifier to activity.buildDeviceCandidate(identifier)
        }.filter { it.second.appEligibility }

        val choices = mutableListOf<Pair<String, com.meta.wearable.dat.core.types.DeviceIdentifier?>>()
        candidates.forEach { (identifier, candidate) ->
            val status = when {
                // Any connection state other than the exact string CONNECTED is shown as needing a
                // connection; e.g. a connected device named X is listed as "X (Connected)".
                candidate.connectionState == "CONNECTED" -> "Connected"
                else -> "Paired \u2014 connect needed"
            }
            choices += "${candidate.name} ($status)" to identifier
        }

        runCatching {
            // Any exception here, such as a missing Bluetooth permission when reading bonded
            // devices, skips all bonded entries without stopping the dialog.
            val pairedDevices = android.bluetooth.BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: emptySet()
            pairedDevices.forEach { bluetoothDevice ->
                val name = bluetoothDevice.name.orEmpty()
                val knownGlasses = listOf("Meta", "Oakley", "Ray-Ban", "HSTN", "01RV", "0553")
                // A bonded device is added only if its name contains one of the listed substrings
                // and no existing label contains its name, so an SDK entry for the same device is
                // not repeated. add(0, …) puts it at the top, so several matches end up in reverse
                // iteration order.
                if (knownGlasses.any { name.contains(it, ignoreCase = true) } &&
                    choices.none { it.first.contains(name, ignoreCase = true) }
                ) {
                    choices.add(0, "$name (Bluetooth Paired)" to null)
                }
            }
        }
        // The phone cameras always come last, with no identifier; handleCaptureDeviceChoice tells
        // them apart by their label prefix.
        choices += "Phone rear camera" to null
        choices += "Phone front camera" to null

        val labels = choices.map { it.first }.toTypedArray()
        // SDK entries match on the stable id, the others on their label: a Bluetooth-paired
        // entry's name is its stable id, and a phone camera's label names the chosen camera. With
        // no match, indexOfFirst gives -1, which is raised to 0 so the first entry is preselected.
        val selectedIndex = choices.indexOfFirst { (label, identifier) ->
            if (identifier != null) identifier.identifier == activity.userSelectedDeviceStableId
            else label == "${activity.userSelectedDeviceStableId} (Bluetooth Paired)" ||
                label.equals("Phone ${activity.userSelectedDeviceName}", ignoreCase = true)
        }.coerceAtLeast(0)
        // E.g. a stored name "Rear Camera" gives "Phone Rear Camera", which equals "Phone rear
        // camera" ignoring case. chosenIndex starts at the preselection and tracks each tap, so
        // confirming without tapping uses the preselected entry; Back closes with no change.
        var chosenIndex = selectedIndex

        android.app.AlertDialog.Builder(activity)
            .setTitle("Choose capture device")
            .setSingleChoiceItems(labels, selectedIndex) { _, which ->
                chosenIndex = which
            }
            .setNegativeButton("Back", null)
            .setPositiveButton("Use selected device") { _, _ ->
                handleCaptureDeviceChoice(choices, chosenIndex, role)
            }
            .show()
    }

    /**
     * Persists and reports the confirmed entry, then finishes role selection. Entries without an
     * identifier are phone cameras or bonded devices; entries with one are rebuilt into a
     * candidate for their name and stable id.
     */
    private fun handleCaptureDeviceChoice(
        choices: List<Pair<String, com.meta.wearable.dat.core.types.DeviceIdentifier?>>,
        chosenIndex: Int,
        role: String
    ) {
        val (label, identifier) = choices[chosenIndex]
        val prefs = activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE)
        // Every branch stores the name, stable id and an explicit-choice flag in ThrallPrefs and
        // mirrors name and id on the activity, then notifies the listener with the stable id, name
        // and role.
        if (identifier == null) {
            if (label.startsWith("Phone rear")) {
                activity.userSelectedDeviceName = "Rear Camera"
                // Phone cameras have no stable id, so it is cleared both in memory and in the
                // stored prefs.
                activity.userSelectedDeviceStableId = null
                prefs.edit()
                    .putString("selected_device_name", "Rear Camera")
                    .remove("selected_device_stable_id")
                    .putBoolean("selected_device_explicit", true)
                    .apply()
                listener.onCaptureDeviceSelected(null, "Rear Camera", role)
            } else if (label.startsWith("Phone front")) {
                activity.userSelectedDeviceName = "Front Camera"
                activity.userSelectedDeviceStableId = null
                prefs.edit()
                    .putString("selected_device_name", "Front Camera")
                    .remove("selected_device_stable_id")
                    .putBoolean("selected_device_explicit", true)
                    .apply()
                listener.onCaptureDeviceSelected(null, "Front Camera", role)
            } else {
                // A bonded entry's name is its label up to " (", e.g. "Glasses (Bluetooth Paired)"
                // gives "Glasses", and that name also serves as its stable id.
                val name = label.substringBefore(" (")
                activity.userSelectedDeviceName = name
                activity.userSelectedDeviceStableId = name
                prefs.edit()
                    .putString("selected_device_name", name)
                    .putString("selected_device_stable_id", name)
                    .putBoolean("selected_device_explicit", true)
                    .apply()
                listener.onCaptureDeviceSelected(name, name, role)
            }
            completeEntryRoleSelection(role)
            return
        }

        // Only this branch refreshes the device display through updateSelectedDeviceUI.
        val candidate = activity.buildDeviceCandidate(identifier)
        activity.userSelectedDeviceName = candidate.name
        activity.userSelectedDeviceStableId = candidate.stableId
        prefs.edit()
            .putString("selected_device_name", candidate.name)
            .putString("selected_device_stable_id", candidate.stableId)
            .putBoolean("selected_device_explicit", true)
            .apply()
        activity.updateSelectedDeviceUI()
        listener.onCaptureDeviceSelected(candidate.stableId, candidate.name, role)
        completeEntryRoleSelection(role)
    }

    /**
     * Offers the remembered device before the full chooser. Back does nothing, Choose another
     * opens showCaptureDeviceChooser, and Use this device reports the device without touching
     * stored prefs and completes the role.
     */
    internal fun showRememberedCaptureDeviceConfirmation(role: String, remembered: String) {
        android.app.AlertDialog.Builder(activity)
            .setTitle("Use your last capture device?")
            .setMessage("Last used: $remembered\n\nChoose Use this device to continue, or Choose another to select different glasses or a phone camera. Nothing will start streaming.")
            .setNegativeButton("Back", null)
            .setNeutralButton("Choose another") { _, _ ->
                showCaptureDeviceChooser(role)
            }
            .setPositiveButton("Use this device") { _, _ ->
                if (remembered.equals("Front Camera", ignoreCase = true) || remembered.equals("Rear Camera", ignoreCase = true)) {
                    // Names equal to the phone-camera names written by handleCaptureDeviceChoice,
                    // ignoring case, are reported without a stable id; others use the activity's
                    // current stable id, which may be null.
                    listener.onCaptureDeviceSelected(null, remembered, role)
                } else {
                    listener.onCaptureDeviceSelected(activity.userSelectedDeviceStableId, remembered, role)
                }
                completeEntryRoleSelection(role)
            }
            .show()
    }

    /**
     * Maps the internal role to its display name, notifies the listener, stores the role on the
     * activity and in ThrallPrefs, then either proceeds or requires sign-in. Guest and any
     * unlisted role display as Watch'er.
     */
    internal fun completeEntryRoleSelection(role: String) {
        val displayRole = when (role) {
            "Seeer" -> "See'er"
            "LiveVantage" -> "Live Vantage Host"
            "MissionRun" -> "Mission Run"
            else -> "Watch'er"
        }

        // Notify the listener that the role has been confirmed
        listener.onRoleConfirmed(displayRole)

        // The role is recorded and persisted before the sign-in check, so it is kept even when the
        // login screen is shown next.
        activity.currentRole = role

        activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString(SessionStateRepository.SELECTED_ROLE_KEY, role)
            .apply()

        // Every role but Guest needs an authenticated session. Without one, a restore is tried on
        // the main thread; the destination is reached only when ensureFreshToken returns non-null
        // and a session then exists, otherwise the activity's login screen is shown.
        val mustSignInBeforeDestination =
            role != "Guest" && !activity.secureSessionStore.hasAuthenticatedSession()
        if (mustSignInBeforeDestination) {
            if (activity.secureSessionStore.canAttemptSessionRestoration()) {
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    val restored = activity.ensureFreshToken(false)
                    if (restored != null && activity.secureSessionStore.hasAuthenticatedSession()) {
                        proceedToDestination(role, displayRole)
                    } else {
                        activity.showLoginScreenFromEntry()
                    }
                }
            } else {
                activity.showLoginScreenFromEntry()
            }
        } else {
            proceedToDestination(role, displayRole)
        }
    }

    /**
     * Hides the setup screen and tells the listener the destination role; only LiveVantage also
     * switches views here, showing consumer home, hiding the root scroll view and loading Live
     * Vantage requests.
     */
    private fun proceedToDestination(role: String, displayRole: String) {
        activity.vantageSetupScreenLayout.visibility = View.GONE
        listener.onJourneyDestinationSelected(role)

        if (role == "LiveVantage") {
            activity.consumerHomeContainer.visibility = View.VISIBLE
            activity.rootScrollView.visibility = View.GONE
            activity.loadLiveVantageRequests()
        }

        // During the launch-guide conversation the operator is told which dashboard is now
        // showing.
        if (activity.activeOperatorConversationMode == MainActivity.OperatorConversationMode.LAUNCH_GUIDE) {
            activity.a2aClient?.sendTextPrompt("SYSTEM_UI_UPDATE: User has landed on the $displayRole dashboard. Give a quick overview of the dashboard features.")
        }
    }

    /**
     * Cross-fades from the role chooser to the activity's login screen. Returns early before
     * initialize has created the chooser; activity views are hidden only when their initialization
     * checks pass.
     */
    internal fun showLoginScreenFromEntry() {
        if (!::welcomeScreenLayout.isInitialized) return

        if (activity.isConsumerHomeContainerInitialized()) activity.consumerHomeContainer.visibility = View.GONE
        if (activity.isMissionRunContainerInitialized()) activity.missionRunContainer.visibility = View.GONE
        if (activity.isVantageSetupScreenLayoutInitialized()) activity.vantageSetupScreenLayout.visibility = View.GONE
        activity.roleNavigationBar?.visibility = View.GONE
        activity.bottomAppNavigationBar?.visibility = View.GONE
        activity.topHamburgerButton?.visibility = View.GONE
        if (activity.isRootScrollViewInitialized()) activity.rootScrollView.visibility = View.GONE

        // The login screen starts transparent and 24dp low, 72px at density 3, and rises into
        // place over 650ms while the chooser fades out and lifts 16dp over 450ms.
        activity.loginScreenLayout.alpha = 0f
        activity.loginScreenLayout.translationY = 24f * activity.resources.displayMetrics.density
        activity.loginScreenLayout.visibility = View.VISIBLE

        welcomeScreenLayout.animate()
            .alpha(0f)
            .translationY(-16f * activity.resources.displayMetrics.density)
            .setDuration(450)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // After hiding, the chooser's alpha and offset are reset so
                // showRoleChooserFromSetup or a later fade starts from its normal state.
                welcomeScreenLayout.visibility = View.GONE
                welcomeScreenLayout.alpha = 1f
                welcomeScreenLayout.translationY = 0f
            }
            .start()

        activity.loginScreenLayout.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(650)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        // Announced right away, without waiting for either animation to finish.
        activity.announceDeviceStatus("Sign in to continue to ThrallVISION.")
    }
}
