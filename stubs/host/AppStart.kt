/*
 * The start command's runner (stubs/host), run by tools/start.sh through surefire so it has the
 * tests' settings: it launches MainActivity under Robolectric with the stand-ins running, lets the
 * host answer dialogs, idles, prints the new log lines and the texts on screen, and writes a PNG of
 * the window; then it does each --tap step (or --service <ACTION>: starts NativeMetaProofService
 * with that intent action) and prints again. Arguments arrive as the system properties
 * start.arg.0, start.arg.1, ...
 */
package com.obrotix.thrallvision.stubs

import com.obrotix.thrallvision.app.NativeMetaProofService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
                "--tap" -> taps += "tap" to args[++i]
                "--service" -> taps += "service" to args[++i]
                "--idle" -> idleSeconds = args[++i].toLong()
                "--png" -> png = File(args[++i])
                else -> error("Unknown argument ${args[i]}; use --tap \"<text>\", --service <ACTION>, --idle <seconds>, --png <file>")
            }
            i++
        }

        val activity = AndroidHost.launch()
        fun report(step: String, index: Int) {
            AndroidHost.idle(activity, idleSeconds * 1000)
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
            if (kind == "service") {
                AndroidHost.startService(NativeMetaProofService::class.java, if ('.' in text) text else "com.obrotix.thrallvision.app.$text")
            } else if (!AndroidHost.tap(activity, text)) println("!!!! no visible view with text \"$text\"")
            report("$kind \"$text\"", index + 1)
        }
    }
}
