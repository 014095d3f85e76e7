package com.elrilor.collector

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Shell Commands & Privilege Escalation Indicators.
 *
 * Runs a fixed list of commands via Runtime.exec(), capturing standard output
 * (up to 500 lines) and standard error (up to 100 lines), and waits up to
 * 3 seconds for the process to exit. Commands that fail to run are recorded
 * with exit code -1 and the error message.
 */
class ShellCommandCollector {

    companion object {
        /**
         * Runtime.exec splits each string on whitespace and runs no shell, so pipes, quotes or
         * redirects would not be interpreted. The string is also the result key, so a duplicate
         * entry overwrites the earlier one.
         */
        val COMMANDS = listOf(
            "which su",
            "which busybox",
            "which magisk",
            "which ksu",
            "which sh",
            "which toybox",
            "getprop ro.build.version.release",
            "getprop ro.build.version.sdk",
            "getprop ro.product.model",
            "getprop ro.product.brand",
            "getprop ro.product.manufacturer",
            "getprop ro.product.device",
            "getprop ro.product.board",
            "getprop ro.board.platform",
            "getprop ro.product.cpu.abi",
            "getprop ro.crypto.state",
            "getprop ro.boot.flash.locked",
            "getprop ro.boot.verifiedbootstate",
            "getprop ro.boot.vbmeta.device_state",
            "getprop sys.usb.config",
            "getprop sys.usb.state",
            "getprop init.svc.adbd",
            "cat /proc/mounts",
            "cat /proc/self/mountinfo",
            "cat /proc/self/cgroup",
            "cat /proc/self/status",
            "cat /proc/version",
            "cat /proc/cpuinfo",
            "cat /proc/meminfo",
            "cat /sys/devices/system/cpu/online",
            "uname -a",
            "id",
            "ls /data",
            "ls /data/local/tmp",
            "ip route",
            "netstat -nl",
            "df -h"
        )
    }

    fun collect(): Map<String, Any> {
        val results = mutableMapOf<String, Any>()

        for (cmd in COMMANDS) {
            try {
                val process = Runtime.getRuntime().exec(cmd)
                val stdoutSb = StringBuilder()
                val stderrSb = StringBuilder()

                // Each stream is read on its own thread, so a command that stalls or fills a pipe
                // cannot keep the 3-second timeout below from running.
                val stdoutThread = thread {
                    // Read stdout with 500-line cap
                    val stdoutReader = BufferedReader(InputStreamReader(process.inputStream))
                    var line: String?
                    var linesReadOut = 0
                    // readLine runs before the cap test. After 500 stored lines, one more line is
                    // consumed and dropped, and the rest stays unread.
                    try {
                        while (stdoutReader.readLine().also { line = it } != null && linesReadOut < 500) {
                            stdoutSb.append(line).append('\n')
                            linesReadOut++
                        }
                    } catch (e: IOException) {
                        // The stream was closed by destroy below; what was read stays.
                    }
                }

                val stderrThread = thread {
                    // Read stderr with 100-line cap
                    val stderrReader = BufferedReader(InputStreamReader(process.errorStream))
                    var line: String?
                    var linesReadErr = 0
                    // Same ordering as stdout: after 100 stored lines, one extra line is read and
                    // discarded.
                    try {
                        while (stderrReader.readLine().also { line = it } != null && linesReadErr < 100) {
                            stderrSb.append(line).append('\n')
                            linesReadErr++
                        }
                    } catch (e: IOException) {
                        // The stream was closed by destroy below; what was read stays.
                    }
                }

                // Apply a 3-second maximum timeout to the execution
                val completed = process.waitFor(3, TimeUnit.SECONDS)
                if (!completed) {
                    // destroy also closes the streams, which ends both readers
                    process.destroy()
                }
                stdoutThread.join()
                stderrThread.join()
                // Release the three pipes now rather than at garbage collection
                process.outputStream.close()
                process.inputStream.close()
                process.errorStream.close()

                // -1 is also used when exec itself throws. In that case stdout is empty and stderr
                // holds the exception message.
                val exitCode = if (completed) process.exitValue() else -1

                results[cmd] = mapOf(
                    "exit_code" to exitCode,
                    "stdout" to stdoutSb.toString().trim(),
                    "stderr" to stderrSb.toString().trim()
                )
            } catch (t: Throwable) {
                // Record empty output and the error message when execution fails
                results[cmd] = mapOf(
                    "exit_code" to -1,
                    "stdout" to "",
                    "stderr" to (t.message ?: "Execution error")
                )
            }
        }

        return results
    }
}
