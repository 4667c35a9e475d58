/*
 * Calls the hub's SendVideoFrameChunk method once with fixed sample arguments and ignores both its
 * completion and any error.
 */
package com.obrotix.thrallvision.app

import com.microsoft.signalr.HubConnection
import io.reactivex.rxjava3.core.Completable

// Test rx usage
fun sendSampleVideoFrameChunk(hubConnection: HubConnection) {
    val completables = mutableListOf<Completable>()
    val completable = hubConnection.invoke(
        "SendVideoFrameChunk",
        "session",
        "frame",
        0,
        1,
        "chunk"
    )
    completables.add(completable)

    // Both handlers are empty, so a failed invoke is silently dropped.
    Completable.merge(completables).subscribe(
        { },
        { }
    )
}
