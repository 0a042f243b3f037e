package com.lanranex.kiosk

import android.os.Looper
import java.util.concurrent.TimeUnit

/**
 * Runs shell commands — returns combined stdout+stderr.
 */
object Shell {
    /**
     * Memoise the root probe result so repeated calls do not spawn new probes.
     */
    @Volatile private var rootChecked = false
    @Volatile private var rootAvailable = false

    fun hasRoot(): Boolean {
        if (rootChecked) return rootAvailable
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Never probe on the UI thread; answer false and probe in the background.
            warmUp()
            return false
        }
        return probeRoot()
    }

    /** Kick a background probe so the first real device op does not pay it. */
    fun warmUp() {
        if (rootChecked) return
        Thread { probeRoot() }.start()
    }

    @Synchronized private fun probeRoot(): Boolean {
        if (rootChecked) return rootAvailable
        rootAvailable = try {
            val p = ProcessBuilder("su", "-c", "id")
                .redirectErrorStream(true)
                .start()
            if (waitFor(p, 4000L) && p.exitValue() == 0) {
                val out = p.inputStream.bufferedReader().readText()
                out.contains("uid=0")
            } else {
                p.destroy()
                false
            }
        } catch (_: Throwable) { false }
        rootChecked = true
        return rootAvailable
    }

    /** Poll-wait until the process exits or the timeout passes. */
    private fun waitFor(p: Process, timeoutMs: Long): Boolean {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            try {
                p.exitValue()
                return true
            } catch (_: IllegalThreadStateException) {
                if (System.nanoTime() >= deadline) return false
                try {
                    Thread.sleep(50)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
    }

    private fun kill(p: Process) {
        try { p.destroy() } catch (_: Throwable) {}
    }

    fun run(cmd: String, asRoot: Boolean = false, timeoutSec: Long = 60): String {
        return try {
            val pb = if (asRoot && hasRoot()) {
                ProcessBuilder("su", "-c", cmd)
            } else {
                ProcessBuilder("sh", "-c", cmd)
            }
            pb.redirectErrorStream(true)
            val p = pb.start()

            // Drain output concurrently with the wait/timeout so a full pipe
            // buffer cannot stall the child.
            val out = StringBuilder()
            val reader = Thread {
                try {
                    p.inputStream.bufferedReader().useLines { lines ->
                        for (l in lines) synchronized(out) { out.append(l).append('\n') }
                    }
                } catch (_: Exception) { /* closed on timeout */ }
            }
            reader.start()

            if (!waitFor(p, TimeUnit.SECONDS.toMillis(timeoutSec))) {
                kill(p)
                synchronized(out) { out.append("[lanranex-bridge] command timed out after $timeoutSec").append('\n') }
            }
            reader.join(2000)   // EOF follows exit; don't block forever
            synchronized(out) { out.toString() }.trimEnd('\n')
        } catch (t: Throwable) {
            "${t.javaClass.simpleName}: ${t.message}"
        }
    }
}
