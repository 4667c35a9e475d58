package com.obrotix.thrallvision.app.operator

/**
 * Video source configuration for POV streaming.
 */
sealed class OperatorVideoSource {
    /**
     * Each subtype fixes this to one constant matching its own class.
     */
    abstract val sourceType: OperatorVideoSourceType

    /** No video source configured. */
    object None : OperatorVideoSource() {
        override val sourceType = OperatorVideoSourceType.NONE
    }

    /** Meta glasses are the active video source. */
    data class MetaGlasses(
        val deviceIdentifier: String
    ) : OperatorVideoSource() {
        override val sourceType = OperatorVideoSourceType.META_GLASSES

        init {
            // Empty or whitespace-only identifiers throw IllegalArgumentException at construction,
            // so every instance holds a non-blank identifier.
            require(deviceIdentifier.isNotBlank()) { "Meta device identifier cannot be blank" }
        }
    }

    /** Phone camera is the active video source. */
    object PhoneCamera : OperatorVideoSource() {
        override val sourceType = OperatorVideoSourceType.PHONE_CAMERA
    }
}
