/*
 * Only reads the client's videoCapturer property and discards the result.
 */
package com.obrotix.thrallvision.app

import io.antmedia.webrtcandroidframework.api.IWebRTCClient

class TestClass {

    fun test(
        client: IWebRTCClient
    ) {
        client.videoCapturer
    }
}
