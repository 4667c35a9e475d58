/*
 * The start command's runner (stubs/host), run by tools/start.sh through surefire so it has the
 * tests' settings: it launches MainActivity under Robolectric with the stand-ins running, lets the
 * host answer dialogs, idles, prints the new log lines and the texts on screen, and writes a PNG of
 * the window (a phone's 411x891 dp screen); then it does each step and prints again: --tap "<text>"
 * clicks a view, --type "<hint>=<text>" fills a field, --service <ACTION> starts
 * NativeMetaProofService with that intent action. Arguments arrive as the system properties
 * start.arg.0, start.arg.1, ...
 */
package com.obrotix.thrallvision.stubs

import com.obrotix.thrallvision.app.NativeMetaProofService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        val args = generateSequence(0) { it + 1 }.map { System.getProperty("start.arg.$it") }.takeWhile { it != null }.map { it!! }.toList()
        var idleSeconds = 5L
        var png = File("target/start/screen.png")
        val taps = mutableListOf<Pair<String, String>>()
        var i = 0
        while (i < args.size) {
            when (args[i]) {
                "--tap", "--type", "--service" -> taps += args[i] to args[++i]
                "--idle" -> idleSeconds = args[++i].toLong()
                "--png" -> png = File(args[++i])
                else -> error("Unknown argument ${args[i]}; use --tap \"<text>\", --type \"<hint>=<text>\", --service <ACTION>, --idle <seconds>, --png <file>")
            }
            i++
        }

        val activity = AndroidHost.launch()
        fun report(step: String, index: Int) {
            AndroidHost.idle(activity, idleSeconds * 1000)
            // Real time for the app's background work (network, hubs) to answer, then idle again.
            AndroidHost.idleUntil(activity, 1_500) { false }
            println("==== $step ====")
            println("---- log ----")
            AndroidHost.newLogLines().forEach(::println)
            println("---- on screen ----")
            AndroidHost.visibleTexts(activity).forEach { println("  $it") }
            val file = if (index == 0) png else File(png.parentFile, png.nameWithoutExtension + "-$index.png")
            AndroidHost.writePng(activity, file)
            println("---- window written to ${file.absolutePath} ----")
        }
        report("launch", 0)
        taps.forEachIndexed { index, (kind, text) ->
            val done = when (kind) {
                "--tap" -> AndroidHost.tap(activity, text)
                "--type" -> AndroidHost.type(activity, text.substringBefore('='), text.substringAfter('='))
                else -> true.also { AndroidHost.startService(NativeMetaProofService::class.java, if ('.' in text) text else "com.obrotix.thrallvision.app.$text") }
            }
            if (!done) println("!!!! no visible view for $kind \"$text\"")
            report("${kind.removePrefix("--")} \"$text\"", index + 1)
        }
    }
}
