package com.facebook.wearable.datax.util

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs reads and writes on their own executors and tracks which thread currently
 * owns each direction, so callers already on that thread can work in place.
 */
class IOScheduler private constructor(
    val writeExecutor: Executor,
    private val readExecutor: Executor,
) {
    /**
     * -1 means no thread owns output; set only while a write block runs on the writer thread.
     */
    private val currentOutputControlThread = AtomicLong(-1L)
    private val currentInputControlThread = AtomicLong(-1L)
    /**
     * Counts writes queued but not yet started, unlike activeWrites, which also covers the running
     * write.
     */
    private val scheduledWrites = AtomicInteger(0)

    // Counts writes that have been scheduled but not yet completed.
    // Incremented when scheduleWrite() is called and decremented at the end of each write's finally block.
    private val activeWrites = AtomicInteger(0)

    companion object {
        // Each direction gets one thread and an unbounded queue, so writes run in submission
        // order, and reads likewise.
        fun duplex(): IOScheduler = IOScheduler(
            writeExecutor = ThreadPoolExecutor(1, 1, 120L, TimeUnit.SECONDS, LinkedBlockingDeque(), ThreadFactory { runnable -> Thread(runnable, "Output") }).apply {
                // The single thread may exit after 120 s idle, so later work can run on a new
                // thread with a different id.
                allowCoreThreadTimeOut(true)
            },
            readExecutor = ThreadPoolExecutor(1, 1, 120L, TimeUnit.SECONDS, LinkedBlockingDeque(), ThreadFactory { runnable -> Thread(runnable, "Input") }).apply {
                allowCoreThreadTimeOut(true)
            }
        )

        /**
         * Executes all reads and writes on the given executor.
         */
        fun testScheduler(testExecutor: Executor): IOScheduler = IOScheduler(testExecutor, testExecutor)
    }

    // True when a write has been scheduled but not yet started executing.
    val hasScheduledWrites: Boolean
        get() = scheduledWrites.get() > 0

    /**
     * True only when called from inside a running read block.
     */
    fun canReadInPlace(): Boolean = currentInputControlThread.get() == Thread.currentThread().id

    fun canWriteInPlace(): Boolean = currentOutputControlThread.get() == Thread.currentThread().id

    fun scheduleRead(block: Runnable) {
        readExecutor.execute {
            try {
                currentInputControlThread.set(Thread.currentThread().id)
                block.run()
            } finally {
                currentInputControlThread.set(-1L)
            }
        }
    }

    // Counts the write as scheduled immediately, so hasScheduledWrites is already true
    // before the write starts running.
    fun scheduleWrite(block: Runnable) {
        scheduledWrites.incrementAndGet()
        activeWrites.incrementAndGet()
        writeExecutor.execute {
            try {
                // Decremented before the block runs, so a write that is already running no longer
                // counts as scheduled.
                scheduledWrites.decrementAndGet()
                currentOutputControlThread.set(Thread.currentThread().id)
                block.run()
            } finally {
                // Cleared in finally so a throwing block does not leave this thread marked as
                // owner.
                currentOutputControlThread.set(-1L)
                // Decrement after block() completes; when it hits 0 the write queue is idle.
                if (activeWrites.decrementAndGet() == 0) {
                    // Runs on the writer thread, and again each time the count returns to zero.
                    onDrain?.invoke()
                }
            }
        }
    }

    // Called when all scheduled writes have completed (activeWrites hits zero).
    @Volatile var onDrain: (() -> Unit)? = null

    /**
     * Only ExecutorService instances are shut down; a plain Executor from testScheduler is left as
     * is.
     */
    fun shutdown() {
        // Shutdown thread pools to prevent resource leaks
        (writeExecutor as? ExecutorService)?.shutdown()
        (readExecutor as? ExecutorService)?.shutdown()
    }
}
