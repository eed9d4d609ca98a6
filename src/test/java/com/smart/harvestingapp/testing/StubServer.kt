package com.smart.harvestingapp.testing

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Starts stubs/server.py on port 82 once per test JVM, unless one already listens there.
 * The app's host names reach it through -Djdk.net.hosts.file=stubs/hosts (pom.xml).
 */
object StubServer {
    private const val PORT = 82
    private var process: Process? = null

    @Synchronized
    fun ensureStarted() {
        if (listening()) return
        process = ProcessBuilder("python3", "stubs/server.py", "--port", PORT.toString())
            .directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .redirectOutput(File("target/stub-server.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(100) {
            if (listening()) return
            Thread.sleep(100)
        }
        error("stub server did not start: see target/stub-server.log")
    }

    private fun listening(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 200) }
    }.isSuccess
}
