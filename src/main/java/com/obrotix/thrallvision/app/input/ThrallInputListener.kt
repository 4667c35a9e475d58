/*
 * Receives each dispatched input event with its optional payload.
 */
package com.obrotix.thrallvision.app.input

interface ThrallInputListener {
    fun onInputEvent(event: ThrallInputEvent, payload: String? = null)
}
