/*
 * Declares a listener that inherits every callback of DefaultWebRTCListener unchanged.
 */
package com.obrotix.thrallvision.app

import io.antmedia.webrtcandroidframework.api.DefaultWebRTCListener

class TestListener : DefaultWebRTCListener()
