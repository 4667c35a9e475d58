package com.obrotix.thrallvision.app.mission

import java.util.regex.Pattern

import org.json.JSONObject

/**
 * Mission-specific duration constraints extracted from the mission template.
 */
data class MissionDurationConstraints(
    val minDurationSeconds: Double = 5.0,
    val maxDurationSeconds: Double = 15.5,
    val targetDuration: String = "8–10 sec",
) {
    /** Auto-stop threshold - one second before maxDurationSeconds, but at least one second past the minimum */
    val autoStopThresholdSeconds: Double
        get() = (maxDurationSeconds - 1.0).coerceAtLeast(minDurationSeconds + 1.0)

    /** Validates if recording duration meets minimum requirements */
    val isMinimumSatisfied: (Double) -> Boolean = { elapsedSec -> elapsedSec >= minDurationSeconds }

    /** Returns UI text like "Required: 5.0–15.5s • Target: 8–10 sec" */
    fun formatRequirementLabel(): String {
        // String.format uses the default locale, so the decimal separator can be a comma. The
        // defaults give "Required: 5.0–15.5s • Target: 8–10 sec".
        val minLabel = String.format("%.1f", minDurationSeconds)
        val maxLabel = String.format("%.1f", maxDurationSeconds)
        return "Required: $minLabel–${maxLabel}s • Target: $targetDuration"
    }

    companion object {
        fun fromMissionContext(context: ActiveMissionContext?): MissionDurationConstraints {
            if (context == null) return MissionDurationConstraints()

            // The mission context is not parsed yet; defaults are returned
            return DEFAULT
        }

        /**
         * Group 1 is the minimum and group 2 the maximum, as in "valid duration 5 to 15.5 sec" or
         * "5-15.5 sec".
         */
        private val DURATION_RANGE_PATTERN = Pattern.compile(
            """(?:valid\s+duration\s+)?(\d+(?:\.\d+)?)\s*(?:to|-)\s*(\d+(?:\.\d+)?)\s*sec""",
            Pattern.CASE_INSENSITIVE,
        )
        /**
         * Accepts only an ASCII hyphen in the range, so "target 8-10 sec" matches but the en dash
         * used in targetDuration does not.
         */
        private val TARGET_PATTERN = Pattern.compile(
            """target\s*(\d+(?:-\d+)?)\s*sec""",
            Pattern.CASE_INSENSITIVE,
        )

        /**
         * A null object, missing or empty "tasks", or a non-object first entry all yield DEFAULT.
         */
        fun fromMissionJson(missionJson: JSONObject?): MissionDurationConstraints {
            if (missionJson == null) return DEFAULT

            // Check first task for duration constraints
            val tasks = missionJson.optJSONArray("tasks")
            if (tasks != null && tasks.length() > 0) {
                val firstTask = tasks.optJSONObject(0)
                if (firstTask != null) {
                    // Task values are read but not applied; defaults are returned
                    firstTask.optDouble("minDurationSeconds", 5.0)
                    firstTask.optDouble("maxDurationSeconds", 15.5)
                    firstTask.optString("targetDuration", "8–10 sec")
                    return DEFAULT
                }
            }

            return DEFAULT
        }

        val DEFAULT = MissionDurationConstraints()
    }
}
