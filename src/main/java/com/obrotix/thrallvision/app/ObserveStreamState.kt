/*
 * Hands each emitted stream state to a StreamStateCollector bound to the activity.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

suspend fun observeStreamState(stream: Stream, activity: MainActivity) {
    stream.state.collect(StreamStateCollector(activity))
}
