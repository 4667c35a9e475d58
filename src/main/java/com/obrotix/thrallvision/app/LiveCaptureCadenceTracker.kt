/*
 * Collects timing diagnostics for a live capture pipeline. Callers feed five StageMetrics with
 * recordFrame and recordDrop, and feed WearableTimestampTracker with each frame's device
 * microsecond timestamp; that tracker turns it into a nanosecond capture timestamp and records
 * both device and arrival cadence. start resets every counter, records the session start time and
 * schedules a one-second ticker on its own thread, which runs onPeriodicTick and then logs one
 * line per tracker. stop cancels the ticker and logs the final report built from the same
 * counters, and start calls stop first. Callers write counters from their own threads while the
 * ticker thread reads them, so the code uses atomics, volatile fields and a lock per tracker
 * object.
 */
package com.obrotix.thrallvision.app

import android.os.SystemClock
import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.webrtc.FrameCorrelationTracker
import org.webrtc.HardwareVideoEncoder

/**
 * Diagnostics tracker for live capture cadence and pipeline stages.
 * Instruments each stage in the hot path to diagnose where frames are dropped or delayed.
 * Emits 1-second periodic summaries and a final cadence summary on session teardown.
 */
class LiveCaptureCadenceTracker(private val onLog: (String) -> Unit) {

    /**
     * Timing for one pipeline stage: a frame count, a drop count, first and last frame times, min
     * and max intervals, and a rolling window of the last 120 positive intervals used for the
     * median. Times are in nanoseconds, and a drop is counted separately from frames.
     */
    class StageMetrics(val stageId: Int, val stageName: String) {
        val totalCount = AtomicLong(0L)
        val droppedCount = AtomicLong(0L)
        
        /**
         * A value of 0 means no frame has been recorded yet; recordFrame and buildFinalReport both
         * test for it.
         */
        @Volatile var firstFrameNs: Long = 0L
        @Volatile var lastFrameNs: Long = 0L
        /**
         * Long.MAX_VALUE means no interval has been seen yet; the reports print 0 in that case.
         */
        @Volatile var minIntervalNs: Long = Long.MAX_VALUE
        @Volatile var maxIntervalNs: Long = 0L
        
        private val recentIntervalsNs = ArrayDeque<Long>(120)
        private val lock = Any()

        /**
         * The count is bumped outside the lock, while interval bookkeeping runs under it because
         * ArrayDeque is not thread-safe. The first frame only sets the anchor. For example, frames
         * at 100_000_000 and 133_000_000 ns add a 33_000_000 ns interval.
         */
        fun recordFrame(nowNs: Long = currentMonotonicNs()) {
            totalCount.incrementAndGet()
            synchronized(lock) {
                if (firstFrameNs == 0L) {
                    firstFrameNs = nowNs
                } else {
                    val interval = nowNs - lastFrameNs
                    // An equal or backwards timestamp adds no interval, but lastFrameNs still
                    // moves to nowNs below.
                    if (interval > 0L) {
                        if (interval < minIntervalNs) minIntervalNs = interval
                        if (interval > maxIntervalNs) maxIntervalNs = interval
                        // Evicts the oldest entry so the window never holds more than 120
                        // intervals.
                        if (recentIntervalsNs.size >= 120) {
                            recentIntervalsNs.removeFirst()
                        }
                        recentIntervalsNs.addLast(interval)
                    }
                }
                lastFrameNs = nowNs
            }
        }

        /**
         * Changes only droppedCount and no timing fields, so it needs no lock.
         */
        fun recordDrop(count: Long = 1L) {
            droppedCount.addAndGet(count)
        }

        /**
         * Sorts a copy of the window under the lock; an even count averages the two middle values.
         * For example, intervals of 30, 33, 40 and 50 ms give mid=2 and (33+40)/2 = 36.5 ms.
         * Returns 0.0 until two frames have been seen.
         */
        fun getMedianIntervalMs(): Double {
            synchronized(lock) {
                if (recentIntervalsNs.isEmpty()) return 0.0
                val sorted = recentIntervalsNs.sorted()
                val mid = sorted.size / 2
                val medianNs = if (sorted.size % 2 == 1 || sorted.size == 1) {
                    sorted[mid].toDouble()
                } else {
                    (sorted[mid - 1] + sorted[mid]) / 2.0
                }
                return medianNs / 1_000_000.0
            }
        }

        /**
         * Holds totalCount as of the last periodic summary; formatStageSummary overwrites it each
         * tick to print the per-second delta.
         */
        var snapshotCount: Long = 0L

        /**
         * Restores every field to its starting sentinel; only the deque clear runs under the lock.
         */
        fun reset() {
            totalCount.set(0L)
            droppedCount.set(0L)
            firstFrameNs = 0L
            lastFrameNs = 0L
            minIntervalNs = Long.MAX_VALUE
            maxIntervalNs = 0L
            synchronized(lock) {
                recentIntervalsNs.clear()
            }
            snapshotCount = 0L
        }
    }

    /**
     * Stays null until the first start and is printed in the final report.
     */
    @Volatile var sessionId: String? = null
    @Volatile var sessionStartTimeNs: Long = 0L
    /**
     * Read by the ticker thread to print PUB:ACTIVE or PUB:IDLE.
     */
    @Volatile private var publisherActive: Boolean = false
    /**
     * Monotonic time of the first activation in the session; 0 means the publisher has not been
     * active since start.
     */
    @Volatile var publisherActiveTimeNs: Long = 0L
    
    private var scheduledExecutor: ScheduledExecutorService? = null
    private var tickerFuture: ScheduledFuture<*>? = null
    
    /** Secondary callback invoked on every 1-second tick, running in the tracker's background thread. */
    var onPeriodicTick: (() -> Unit)? = null
    
    /**
     * The stages are listed in pipeline order. Both summaries walk them in this order, and the
     * sender summary is given the totals of stage 1 and stage 5.
     */
    val stage1DatCallback = StageMetrics(1, "1.DAT_CALLBACK")
    val stage2DatDecoded = StageMetrics(2, "2.DAT_DECODED")
    val stage3Preview = StageMetrics(3, "3.PREVIEW_ACCEPTED")
    val stage4WebRtcSubmitReq = StageMetrics(4, "4.WEBRTC_SUBMIT_REQ")
    val stage5WebRtcWritten = StageMetrics(5, "5.WEBRTC_WRITTEN")

    /**
     * Maps device microsecond timestamps onto the arrival clock as nanoseconds, anchored at the
     * first accepted frame. Once a positive value has been emitted, every later value is greater
     * than the one before. It also keeps cadence statistics for accepted device timestamps and for
     * arrival times.
     */
    class WearableTimestampTracker {
        val timestampFallbackCount = AtomicLong(0L)
        val timestampNonMonotonicCount = AtomicLong(0L)
        val totalFramesEvaluated = AtomicLong(0L)
        val validMetaCount = AtomicLong(0L)
        val reanchorCount = AtomicLong(0L)
        
        // A value of -1 means not anchored or nothing accepted yet, and the mapping tests for >=
        // 0. The latest* display fields below start at 0 instead.
        @Volatile var webRtcBaseNs: Long = -1L
        @Volatile var metaOriginTimestampUs: Long = -1L
        @Volatile var lastAcceptedMetaTimestampUs: Long = -1L
        // Holds the last value returned; every path compares against it so that output keeps
        // increasing.
        @Volatile var lastEmittedTimestampNs: Long = -1L
        @Volatile var lastArrivalNs: Long = -1L
        
        @Volatile var latestMetaTimestampUs: Long = 0L
        @Volatile var latestWebrtcTimestampNs: Long = 0L
        @Volatile var latestMetaTimestampDeltaMs: Double = 0.0
        @Volatile var latestArrivalTimestampDeltaMs: Double = 0.0
        
        @Volatile var metaMinIntervalNs: Long = Long.MAX_VALUE
        @Volatile var metaMaxIntervalNs: Long = 0L
        @Volatile var metaFirstTimestampUs: Long = -1L
        @Volatile var metaLastTimestampUs: Long = -1L
        // Keeps the last 120 device intervals; this window and the arrival window share one lock.
        private val recentMetaIntervalsNs = ArrayDeque<Long>(120)
        
        @Volatile var arrivalMinIntervalNs: Long = Long.MAX_VALUE
        @Volatile var arrivalMaxIntervalNs: Long = 0L
        private val recentArrivalIntervalsNs = ArrayDeque<Long>(120)
        
        private val lock = Any()

        fun reset() {
            timestampFallbackCount.set(0L)
            timestampNonMonotonicCount.set(0L)
            totalFramesEvaluated.set(0L)
            validMetaCount.set(0L)
            reanchorCount.set(0L)
            
            webRtcBaseNs = -1L
            metaOriginTimestampUs = -1L
            lastAcceptedMetaTimestampUs = -1L
            lastEmittedTimestampNs = -1L
            lastArrivalNs = -1L
            
            latestMetaTimestampUs = 0L
            latestWebrtcTimestampNs = 0L
            latestMetaTimestampDeltaMs = 0.0
            latestArrivalTimestampDeltaMs = 0.0
            
            metaMinIntervalNs = Long.MAX_VALUE
            metaMaxIntervalNs = 0L
            metaFirstTimestampUs = -1L
            metaLastTimestampUs = -1L
            arrivalMinIntervalNs = Long.MAX_VALUE
            arrivalMaxIntervalNs = 0L
            synchronized(lock) {
                recentMetaIntervalsNs.clear()
                recentArrivalIntervalsNs.clear()
            }
        }

        // Apart from the frame counter and latestMetaTimestampUs, all state changes under the
        // lock, so concurrent calls run one after another and each sees the previous emitted
        // value. By default arrivalNs comes from elapsedRealtimeNanos. Returns the capture
        // timestamp in nanoseconds.
        fun resolveAndRecord(timestampUs: Long, arrivalNs: Long = defaultArrivalNs(), captureFrameId: Long = 0L): Long {
            totalFramesEvaluated.incrementAndGet()
            latestMetaTimestampUs = timestampUs
            
            synchronized(lock) {
                // Arrival timestamp statistics update
                if (lastArrivalNs > 0L) {
                    // The first call only stores lastArrivalNs; intervals start at the second
                    // call, and non-positive deltas are ignored.
                    val arrDelta = arrivalNs - lastArrivalNs
                    if (arrDelta > 0L) {
                        if (arrDelta < arrivalMinIntervalNs) arrivalMinIntervalNs = arrDelta
                        if (arrDelta > arrivalMaxIntervalNs) arrivalMaxIntervalNs = arrDelta
                        if (recentArrivalIntervalsNs.size >= 120) {
                            recentArrivalIntervalsNs.removeFirst()
                        }
                        recentArrivalIntervalsNs.addLast(arrDelta)
                        latestArrivalTimestampDeltaMs = arrDelta / 1_000_000.0
                    }
                }
                lastArrivalNs = arrivalNs
                
                // Validation of Meta timestamp microseconds
                val isPositive = timestampUs > 0L
                // A timestamp is accepted only if it is positive and above the last accepted one,
                // and the first positive timestamp is always accepted. For example, after
                // 1_000_000 is accepted, a repeat of 1_000_000 is rejected as non-monotonic, while
                // 0 is rejected without counting as non-monotonic.
                val isStrictlyIncreasing = isPositive && (lastAcceptedMetaTimestampUs < 0L || timestampUs > lastAcceptedMetaTimestampUs)
                
                val captureNs: Long
                val targetNs: Long
                val candidateNs: Long
                val usedFallback: Boolean
                val isReanchor: Boolean
                
                // Saved before it is overwritten so that the interval stats and the fallback log
                // can use the prior accepted value.
                val previousAcceptedMetaTimestampUs = lastAcceptedMetaTimestampUs
                if (isStrictlyIncreasing) {
                    lastAcceptedMetaTimestampUs = timestampUs
                    validMetaCount.incrementAndGet()
                    
                    // The first accepted frame only sets metaFirstTimestampUs; intervals start
                    // with the second.
                    if (metaFirstTimestampUs < 0L) {
                        metaFirstTimestampUs = timestampUs
                    } else {
                        val prevMeta = previousAcceptedMetaTimestampUs
                        if (prevMeta > 0L) {
                            val deltaUs = timestampUs - prevMeta
                            val deltaNs = deltaUs * 1000L
                            if (deltaNs > 0L) {
                                if (deltaNs < metaMinIntervalNs) metaMinIntervalNs = deltaNs
                                if (deltaNs > metaMaxIntervalNs) metaMaxIntervalNs = deltaNs
                                if (recentMetaIntervalsNs.size >= 120) {
                                    recentMetaIntervalsNs.removeFirst()
                                }
                                recentMetaIntervalsNs.addLast(deltaNs)
                                latestMetaTimestampDeltaMs = deltaNs / 1_000_000.0
                            }
                        }
                    }
                    metaLastTimestampUs = timestampUs
                    
                    // Mapping strictly increasing Meta sequence to WebRTC
                    if (metaOriginTimestampUs >= 0L && webRtcBaseNs >= 0L) {
                        val deltaUs = timestampUs - metaOriginTimestampUs
                        val deltaNs = deltaUs * 1000L
                        val candidate = webRtcBaseNs + deltaNs
                        candidateNs = candidate
                        
                        if (candidate > lastEmittedTimestampNs) {
                            targetNs = candidate
                            usedFallback = false
                            isReanchor = false
                        } else {
                            // Mapped candidate would go backwards/equal! Re-anchor mapping base forwards.
                            val newBase = lastEmittedTimestampNs + 1_000_000L
                            reanchorCount.incrementAndGet()
                            timestampFallbackCount.incrementAndGet()
                            webRtcBaseNs = newBase
                            metaOriginTimestampUs = timestampUs
                            targetNs = newBase
                            usedFallback = true
                            isReanchor = true
                        }
                    } else {
                        // Mapping not started yet: anchor the origin at this frame.
                        val baseTs = if (lastEmittedTimestampNs > 0L && arrivalNs <= lastEmittedTimestampNs) {
                            lastEmittedTimestampNs + 1_000_000L
                        } else {
                            arrivalNs
                        }
                        webRtcBaseNs = baseTs
                        metaOriginTimestampUs = timestampUs
                        targetNs = baseTs
                        candidateNs = baseTs
                        usedFallback = false
                        isReanchor = false
                    }
                    captureNs = targetNs
                } else {
                    // A rejected frame leaves the mapping untouched. A non-positive value counts
                    // only as a fallback, while a positive value that does not increase counts as
                    // both. The frame emits lastEmitted + 1 ms, or its arrival time if nothing has
                    // been emitted yet. candidateNs feeds only the log and correlation and is -1
                    // before anchoring.
                    if (isPositive) {
                        timestampNonMonotonicCount.incrementAndGet()
                    }
                    timestampFallbackCount.incrementAndGet()
                    candidateNs = if (metaOriginTimestampUs >= 0L && webRtcBaseNs >= 0L) {
                        webRtcBaseNs + (timestampUs - metaOriginTimestampUs) * 1000L
                    } else -1L
                    
                    captureNs = if (lastEmittedTimestampNs > 0L) {
                        lastEmittedTimestampNs + 1_000_000L
                    } else {
                        arrivalNs
                    }
                    usedFallback = true
                    isReanchor = false
                }
                
                // Stored on every path so that the next call compares against this frame.
                lastEmittedTimestampNs = captureNs
                latestWebrtcTimestampNs = captureNs
                
                if (usedFallback) {
                    // Prints 0 when no timestamp was accepted before this frame.
                    val deltaMeta = if (previousAcceptedMetaTimestampUs > 0) timestampUs - previousAcceptedMetaTimestampUs else 0L
                    val logTag = if (isReanchor) "[TIMESTAMP_REANCHOR]" else "[TIMESTAMP_FALLBACK]"
                    LiveCaptureCadenceTracker.safeLogStatic("LiveCaptureCadenceTracker",
                        "$logTag captureFrameId=$captureFrameId currentMetaTimestampUs=$timestampUs " +
                        "previousAcceptedMetaTimestampUs=$previousAcceptedMetaTimestampUs deltaMetaUs=$deltaMeta " +
                        "arrivalTimestampNs=$arrivalNs candidateMappedTimestampNs=$candidateNs " +
                        "emittedTimestampNs=$captureNs fallback=true reanchor=$isReanchor")
                }

                
                // Register the frame for correlation; failures are ignored.
                try {
                    // Runs inside the lock, so frames are registered in the same order their
                    // timestamps are emitted. It passes the raw, arrival, emitted and candidate
                    // values with both flags.
                    FrameCorrelationTracker.registerCaptureFrame(
                        captureFrameId,
                        timestampUs,
                        arrivalNs,
                        captureNs,
                        candidateNs,
                        usedFallback,
                        isReanchor
                    )
                } catch (e: Throwable) {
                }
                
                return captureNs
            }
        }

        // Uses the same even/odd median rule as StageMetrics, applied to the device-interval
        // window and converted to milliseconds.
        fun getMetaMedianIntervalMs(): Double {
            synchronized(lock) {
                if (recentMetaIntervalsNs.isEmpty()) return 0.0
                val sorted = recentMetaIntervalsNs.sorted()
                val mid = sorted.size / 2
                val medianNs = if (sorted.size % 2 == 1 || sorted.size == 1) {
                    sorted[mid].toDouble()
                } else {
                    (sorted[mid - 1] + sorted[mid]) / 2.0
                }
                return medianNs / 1_000_000.0
            }
        }

        fun getArrivalMedianIntervalMs(): Double {
            synchronized(lock) {
                if (recentArrivalIntervalsNs.isEmpty()) return 0.0
                val sorted = recentArrivalIntervalsNs.sorted()
                val mid = sorted.size / 2
                val medianNs = if (sorted.size % 2 == 1 || sorted.size == 1) {
                    sorted[mid].toDouble()
                } else {
                    (sorted[mid - 1] + sorted[mid]) / 2.0
                }
                return medianNs / 1_000_000.0
            }
        }

        // Reads volatile fields and atomics without the lock, so the values in one line can come
        // from neighbouring frames.
        fun formatPeriodicLog(tElapsedSec: Double): String {
            return "[TIMESTAMP_CADENCE_1S] t=%.1fs | metaTimestampUs=%d | webrtcTimestampNs=%d | metaTimestampDeltaMs=%.2f | arrivalTimestampDeltaMs=%.2f | timestampFallbackCount=%d | timestampNonMonotonicCount=%d"
                .format(tElapsedSec, latestMetaTimestampUs, latestWebrtcTimestampNs, latestMetaTimestampDeltaMs, latestArrivalTimestampDeltaMs, timestampFallbackCount.get(), timestampNonMonotonicCount.get())
        }

        fun buildFinalSummary(): String {
            val sb = StringBuilder()
            val count = validMetaCount.get()
            // Average fps is the accepted count divided by the span from first to last accepted
            // timestamp. For example, 301 frames over 10_000_000 us (10 s) give 30.1.
            val durSec = if (metaFirstTimestampUs > 0 && metaLastTimestampUs > metaFirstTimestampUs) {
                (metaLastTimestampUs - metaFirstTimestampUs) / 1_000_000.0
            } else 0.0
            val avgFps = if (durSec > 0.0) count / durSec else 0.0
            
            // The Long.MAX_VALUE sentinel, meaning no interval yet, prints as 0.
            val minIntMs = if (metaMinIntervalNs != Long.MAX_VALUE) metaMinIntervalNs / 1_000_000.0 else 0.0
            val maxIntMs = metaMaxIntervalNs / 1_000_000.0
            val medIntMs = getMetaMedianIntervalMs()
            
            val arrMinMs = if (arrivalMinIntervalNs != Long.MAX_VALUE) arrivalMinIntervalNs / 1_000_000.0 else 0.0
            val arrMaxMs = arrivalMaxIntervalNs / 1_000_000.0
            val arrMedMs = getArrivalMedianIntervalMs()
            
            sb.append("[LIVE_CADENCE_FINAL] ---------------- TIMESTAMP CADENCE COMPARISON ----------------").append('\n')
            sb.append("[LIVE_CADENCE_FINAL] Meta timestamp (capture cadence):").append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   count: $count").append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   min interval: %.2f ms".format(minIntMs)).append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   max interval: %.2f ms".format(maxIntMs)).append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   median interval: %.2f ms".format(medIntMs)).append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   average derived fps: %.2f".format(avgFps)).append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   non-monotonic count: ${timestampNonMonotonicCount.get()}").append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   fallback count: ${timestampFallbackCount.get()}").append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   reanchor count: ${reanchorCount.get()}").append('\n')
            sb.append("[LIVE_CADENCE_FINAL] Arrival timestamp (Android arrival cadence):").append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   min interval: %.2f ms".format(arrMinMs)).append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   max interval: %.2f ms".format(arrMaxMs)).append('\n')
            sb.append("[LIVE_CADENCE_FINAL]   median interval: %.2f ms".format(arrMedMs)).append('\n')
            sb.append("[LIVE_CADENCE_FINAL] ==========================================================").append('\n')
            return sb.toString()
        }
    }

    /**
     * Both are reset in start, logged on every tick and summarised in the final report.
     */
    val timestampTracker = WearableTimestampTracker()
    val senderStatsTracker = WebRtcSenderStatsTracker()

    companion object {
        // Uses System.nanoTime, which on Android is not the same clock as defaultArrivalNs. Stage
        // times and arrival times are therefore compared only within their own clock.
        fun currentMonotonicNs(): Long = System.nanoTime()
        
        // The fallback lets this run where Android framework classes throw, such as plain JVM unit
        // tests.
        fun defaultArrivalNs(): Long = try {
            SystemClock.elapsedRealtimeNanos()
        } catch (e: Throwable) {
            System.nanoTime()
        }

        // Logs at warn level and prints to stdout if Log throws.
        fun safeLogStatic(tag: String, msg: String) {
            try {
                Log.w(tag, msg)
            } catch (e: Throwable) {
                println("[$tag] $msg")
            }
        }


        // Has a side effect: it updates snapshotCount, so each stage gives a correct delta only if
        // it is formatted once per tick, as logPeriodicSummary does. For example, a total of 450
        // against a snapshot of 420 prints "DAT: tot=450(+30) med=33.3ms".
        private fun formatStageSummary(stage: StageMetrics): String {
            val count = stage.totalCount.get()
            val countDelta = count - stage.snapshotCount
            stage.snapshotCount = count
            val medMs = stage.getMedianIntervalMs()
            val drops = stage.droppedCount.get()
            val dropStr = if (drops > 0L) " d=$drops" else ""
            // Short name between the stage number and the first underscore: "1.DAT_CALLBACK" -> "DAT"
            val shortName = stage.stageName.substringAfter('.').substringBefore('_')
            return "$shortName: tot=$count(+$countDelta) med=%.1fms$dropStr".format(medMs)
        }
    }

    /** Forwards to the log callback and Logcat; Logcat failures are ignored. */
    private fun safeLog(tag: String, msg: String) {
        // onLog is not wrapped, so its exceptions reach the caller; only the Logcat call is
        // guarded.
        onLog(msg)
        try { Log.i(tag, msg) } catch (_: Throwable) {}
    }

    private fun safeLogErr(tag: String, msg: String, t: Throwable) {
        // The callback gets only the throwable's message, while Logcat also gets the stack trace.
        onLog("$msg: ${t.message}")
        try { Log.e(tag, msg, t) } catch (_: Throwable) {}
    }

    /**
     * Start tracking a new session.
     */
    @Synchronized
    fun start(session: String) {
        // Calling stop first cancels any earlier ticker and logs the earlier session's report
        // before the counters are cleared.
        stop()
        sessionId = session
        stage1DatCallback.reset()
        stage2DatDecoded.reset()
        stage3Preview.reset()
        stage4WebRtcSubmitReq.reset()
        stage5WebRtcWritten.reset()
        senderStatsTracker.reset()
        timestampTracker.reset()
        try { HardwareVideoEncoder.resetDiagnostics() } catch (_: Throwable) {}
        publisherActive = false
        publisherActiveTimeNs = 0L
        // Set after the resets, so elapsed time counts from here.
        sessionStartTimeNs = currentMonotonicNs()
        
        safeLog("LIVE_CADENCE", "[LIVE_CADENCE] Tracking started for session: $session")

        // A new executor is made for each session; the first tick comes after 1 s and then every 1
        // s. The catch matters because a ScheduledExecutorService suppresses later runs once a
        // task throws.
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor()
        tickerFuture = scheduledExecutor?.scheduleAtFixedRate({
            try {
                onPeriodicTick?.invoke()
                logPeriodicSummary()
            } catch (t: Throwable) {
                safeLogErr("LIVE_CADENCE", "Periodic summary error", t)
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS)
    }

    /**
     * Not synchronized. The activation time is set only on the first true after start, because
     * start clears it.
     */
    fun setPublisherActive(active: Boolean) {
        publisherActive = active
        if (active && publisherActiveTimeNs == 0L) {
            publisherActiveTimeNs = currentMonotonicNs()
        }
    }

    private fun logPeriodicSummary() {
        val nowNs = currentMonotonicNs()
        // Each tick logs three lines in order: the stages, the timestamp tracker and the sender
        // stats.
        val tElapsedSec = (nowNs - sessionStartTimeNs) / 1_000_000_000.0
        
        val s1 = formatStageSummary(stage1DatCallback)
        val s2 = formatStageSummary(stage2DatDecoded)
        val s3 = formatStageSummary(stage3Preview)
        val s4 = formatStageSummary(stage4WebRtcSubmitReq)
        val s5 = formatStageSummary(stage5WebRtcWritten)
        val pubStr = if (publisherActive) "PUB:ACTIVE" else "PUB:IDLE"
        
        val line = "[LIVE_CADENCE_1S] t=%.1fs | $s1 | $s2 | $s3 | $s4 | $s5 | $pubStr".format(tElapsedSec)
        safeLog("LIVE_CADENCE", line)
        
        val tsLine = timestampTracker.formatPeriodicLog(tElapsedSec)
        safeLog("LIVE_CADENCE", tsLine)
        
        val webrtcLine = senderStatsTracker.formatPeriodicLog(tElapsedSec)
        safeLog("LIVE_CADENCE", webrtcLine)
    }

    /**
     * Stop tracking and emit the final cadence summary.
     */
    @Synchronized
    fun stop(): String {
        // cancel(false) lets a tick that is already running finish, and shutdown lets the thread
        // end after that.
        tickerFuture?.cancel(false)
        scheduledExecutor?.shutdown()
        scheduledExecutor = null
        tickerFuture = null
        
        // The report is built after the ticker is cancelled, then logged and returned.
        val report = buildFinalReport()
        safeLog("LIVE_CADENCE", report)
        return report
    }

    /**
     * Public, so it can be built without stopping the ticker. stopNs allows a fixed end time for
     * elapsed.
     */
    fun buildFinalReport(stopNs: Long = currentMonotonicNs()): String {
        val sb = StringBuilder()
        val totalElapsedSec = if (sessionStartTimeNs > 0L) {
            (stopNs - sessionStartTimeNs) / 1_000_000_000.0
        } else 0.0
        
        sb.append("[LIVE_CADENCE_FINAL] ================= LIVE CADENCE SUMMARY =================").append('\n')
        sb.append("[LIVE_CADENCE_FINAL] Session: $sessionId | Total Elapsed: %.2fs".format(totalElapsedSec)).append('\n')
        
        val stages = listOf(stage1DatCallback, stage2DatDecoded, stage3Preview, stage4WebRtcSubmitReq, stage5WebRtcWritten)
        for (stage in stages) {
            val count = stage.totalCount.get()
            // The duration runs from a stage's first frame to its last. With fewer than two
            // distinct frame times it is 0, and fps uses session elapsed instead. For example, 300
            // frames spread over 9.97 s give 30.09 fps.
            val durSec = if (stage.firstFrameNs > 0L && stage.lastFrameNs >= stage.firstFrameNs) {
                (stage.lastFrameNs - stage.firstFrameNs) / 1_000_000_000.0
            } else 0.0
            val avgFps = if (durSec > 0.0) count / durSec else when {
                totalElapsedSec > 0.0 -> count / totalElapsedSec  // fallback cumulative fps if no dur
                else -> 0.0
            }
            val minIntMs = if (stage.minIntervalNs != Long.MAX_VALUE) stage.minIntervalNs / 1_000_000.0 else 0.0
            val maxIntMs = stage.maxIntervalNs / 1_000_000.0
            val medIntMs = stage.getMedianIntervalMs()
            val drops = stage.droppedCount.get()
            
            sb.append("[LIVE_CADENCE_FINAL] ${stage.stageName}: count=$count, firstNs=${stage.firstFrameNs}, lastNs=${stage.lastFrameNs}, dur=%.2fs, avgFps=%.2f, minInt=%.1fms, maxInt=%.1fms, medInt=%.1fms, drops=$drops".format(durSec, avgFps, minIntMs, maxIntMs, medIntMs)).append('\n')
        }
        sb.append("[LIVE_CADENCE_FINAL] Publisher Active: $publisherActive (sinceNs=$publisherActiveTimeNs)").append('\n')
        sb.append(timestampTracker.buildFinalSummary())
        // The sender summary is given the totals of stage 1 and stage 5.
        sb.append(senderStatsTracker.buildFinalWebRtcSummary(stage1DatCallback.totalCount.get(), stage5WebRtcWritten.totalCount.get()))
        return sb.toString()
    }
}
