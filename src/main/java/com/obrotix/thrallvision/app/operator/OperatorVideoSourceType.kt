/*
 * Plain kinds of video source; each OperatorVideoSource subclass reports exactly one of these.
 */
package com.obrotix.thrallvision.app.operator

enum class OperatorVideoSourceType {
    NONE,
    META_GLASSES,
    PHONE_CAMERA
}
