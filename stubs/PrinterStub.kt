// Stand-in for a network ESC/POS printer (the print agent's TCP transport), part of the store backend stand-ins in
// stubs/: a TCP server on a loopback port that keeps every byte it receives. stop() closes the port, as a printer
// that is down. Run alone: main(port).
package com.rentatec.loja.stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class PrinterStub private constructor(port: Int) {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val host: String = "127.0.0.1"
    val port: Int = socket.localPort
    /** The bytes of each connection that sent any, in order (one per print call). */
    val prints: MutableList<ByteArray> = CopyOnWriteArrayList()

    init {
        thread(isDaemon = true, name = "printer-stub") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    // Only reads until the client closes and never writes anything back. A real
                    // ESC/POS printer, by contrast, replies to real-time status requests.
                    val bytes = client.use { c -> ByteArrayOutputStream().also { c.getInputStream().copyTo(it) }.toByteArray() }
                    if (bytes.isNotEmpty()) prints += bytes
                }
            }
        }
    }

    /** Waits up to [timeoutMs] for at least [count] prints; whether they came. */
    fun awaitPrints(count: Int = 1, timeoutMs: Long = 5_000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (prints.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return prints.size >= count
    }

    fun stop() = socket.close()

    companion object {
        /** Listens on 127.0.0.1:[port] (0 = any free port). */
        fun start(port: Int = 0) = PrinterStub(port)
    }
}

/** Runs the printer stand-in alone: arg `[port (default 9100)]`; prints the size of each ticket received. */
fun main(args: Array<String>) {
    val printer = PrinterStub.start(args.getOrNull(0)?.toInt() ?: 9100)
    println("Printer stand-in on ${printer.host}:${printer.port}")
    var seen = 0
    while (true) {
        Thread.sleep(500)
        while (seen < printer.prints.size) println("ticket ${seen + 1}: ${printer.prints[seen++].size} bytes")
    }
}
