// Stand-in for the servers the app calls: starts the local HTTPS server (stubs/server/Stubs.java)
// that the test JVM's hosts file and trust store point the app's fixed URLs at.
package com.valroza.android.stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

object Servers {
    private val dir: File get() = File(System.getProperty("stub.dir") ?: "target/stubs")
    private var started = false

    /** Makes sure the server stand-in answers on 127.0.0.1:443; a second call does nothing. */
    @Synchronized fun start() {
        if (started || accepts()) { started = true; return }
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/server/Stubs.java", dir.path)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "server.log")))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Compiling and starting the single-file server takes a few seconds (up to ~30 s here).
        repeat(120) {
            if (accepts()) { started = true; return }
            check(p.isAlive) { "server stand-in didn't start, see $dir/server.log" }
            Thread.sleep(250)
        }
        error("server stand-in didn't start, see $dir/server.log")
    }

    /** The last code the identity stand-in "mailed" to [email] (a line "<email> <code>" in mail.txt). */
    fun lastCode(email: String): String? {
        val f = File(dir, "mail.txt")
        if (!f.exists()) return null
        return f.readLines().map { it.trim().split(" ") }
            .lastOrNull { it.size == 2 && it[0].equals(email.trim(), true) }?.get(1)
    }

    private fun accepts(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }; true
    } catch (e: Exception) { false }
}
