package com.obrotix.thrallvision.app.operator

/**
 * Durability classification for prompt delivery.
 */
enum class PromptDurability {
    /** One-time prompts. */
    TRANSIENT,

    /** Lasting prompts. */
    DURABLE
}
