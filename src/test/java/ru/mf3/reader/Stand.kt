package ru.mf3.reader

import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Для тестов: замена серверов из stubs/ на свободном порту. */
object Stand {
    /**
     * Cleared once per JVM, on first use of Stand.
     */
    val dir = File("target/stub-test").apply { deleteRecursively() }
    /**
     * Port 0 lets the stub pick a free port, which it prints as its first line of output.
     */
    private val server = ProcessBuilder("python3", "stubs/server.py", "0", dir.path)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val url = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine()

    /**
     * Stops the stub server when the JVM exits.
     */
    init { Runtime.getRuntime().addShutdownHook(Thread { server.destroy() }) }

    /**
     * Tests take the last file in name order as the newest report.
     */
    fun reports(): List<JSONObject> = (File(dir, "reports").listFiles() ?: arrayOf()).sorted().map { JSONObject(it.readText()) }
    fun stats(device: String) = JSONObject(File(dir, "stats/$device.json").readText())
}

// выполнить очередь главного потока, дождаться фоновых потоков Net.bg, выполнить то, что они туда отдали
fun settle() {
    shadowOf(Looper.getMainLooper()).idle()
    val end = System.currentTimeMillis() + 20_000
    // Waits up to 20 seconds for every default-named thread, then runs what they posted to the
    // main thread.
    while (Thread.getAllStackTraces().keys.any { it.name.startsWith("Thread-") } && System.currentTimeMillis() < end) Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idle()
}
