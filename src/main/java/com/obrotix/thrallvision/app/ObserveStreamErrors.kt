/*
 * Collects the stream's errors with a StreamErrorCollector given an empty callback.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

suspend fun observeStreamErrors(stream: Stream, activity: MainActivity) {
    stream.errorStream.collect(StreamErrorCollector(activity) {})
}
