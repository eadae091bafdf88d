// Stand-in for the servers the app calls: starts the local HTTPS server (stubs/server/Stubs.java)
// that the test JVM's hosts file and trust store point the app's fixed URLs at.
package com.valroza.android.stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

object Servers {
    private val dir: File get() = File(System.getProperty("stub.dir") ?: "target/stubs")
    private var started = false

    /** Makes sure the server stand-in answers on 127.0.0.1:443; a second call does nothing. */
    @Synchronized fun start() {
        if (started) return
        var p: Process? = null
        // Counted in 250 ms steps (Robolectric's clock stands still): ~30 s for our own server to
        // come up, ~10 min while a server for another stub dir (another test JVM) holds the port.
        var tries = 0
        var mine = 0
        while (!ours()) {
            // Ours exited: if another JVM's server took the port first, wait for that one to go.
            if (p != null && !p.isAlive) {
                check(accepts()) { "server stand-in didn't start, see ${dir}/server.log" }
                p = null
            }
            if (p == null && !accepts()) {
                p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                    "stubs/server/Stubs.java", dir.path)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "server.log")))
                    .start()
                val proc = p
                Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
                mine = 0
            }
            check(p == null || mine < 120) { "server stand-in didn't start, see ${dir}/server.log" }
            check(tries < 2400) { "127.0.0.1:443 is held by a server this JVM doesn't trust" }
            Thread.sleep(250)
            tries++; mine++
        }
        started = true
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

    // Ours when its certificate passes this JVM's trust store (the one setup.sh made for stub.dir).
    private fun ours(): Boolean = try {
        (SSLSocketFactory.getDefault().createSocket("127.0.0.1", 443) as javax.net.ssl.SSLSocket)
            .use { it.soTimeout = 2000; it.startHandshake() }
        true
    } catch (e: Exception) { false }
}
