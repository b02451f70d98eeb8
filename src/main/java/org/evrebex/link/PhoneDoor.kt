/*
 * Runs a small HTTP/1.1 server bound to loopback. One daemon thread accepts connections, and each
 * connection gets its own thread that parses one POST, dispatches on the path to a wallet call and
 * writes one JSON answer. start and stop share lock and server, so start does nothing while the
 * door is open. Pay, sign and open asks go through AskBus, which blocks that connection's thread
 * until answered. nudge and quiet post and cancel the notice for those asks.
 */
package org.evrebex.link

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.evrebex.link.wallet.Wallet
import org.json.JSONObject

/**
 * The phone door: a small HTTP server on this phone's loopback through which another app asks the
 * wallet to pay a call note, sign a message or open a sealed note. Each ask goes to the person
 * first, but for a call paid while auto S-Phone is on.
 */
object PhoneDoor {
    /** The loopback port the door listens on. */
    const val PORT = 47201
    private const val DOOR_CHANNEL = "link_door"
    private const val ASK_CHANNEL = "link_ask"
    /**
     * One fixed id, so a new nudge replaces the previous ask notice and quiet cancels it.
     */
    private const val ASK_ID = 42
    /**
     * Guards server, since start and stop may run on different threads.
     */
    private val lock = Any()
    private var server: ServerSocket? = null

    /** The ongoing notice that keeps the door service in the foreground. */
    fun readyNote(ctx: Context): Notification {
        channel(ctx, DOOR_CHANNEL, "Link door", NotificationManager.IMPORTANCE_LOW)
        return Notification.Builder(ctx, DOOR_CHANNEL)
            .setSmallIcon(R.drawable.link_logo)
            .setContentTitle("Link")
            .setContentText("The door is open")
            .setOngoing(true)
            .build()
    }

    /** Open the door, once; a later start after stop opens it again. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext as Application
        synchronized(lock) {
            // Already open: the first socket and wallet stay in use.
            if (server != null) return
            val wallet = LinkSession.attach(app)
            // The door also opens without a wallet. answer() then rejects each known path with "no
            // wallet".
            if (wallet.hasWallet() && !wallet.isOpen) wallet.open()
            val s = ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"))
            server = s
            thread(name = "link-door", isDaemon = true) {
                while (true) {
                    // stop() closes s, so accept throws and the loop ends. The thread holds s
                    // itself, so a later start uses a fresh socket.
                    val c = try { s.accept() } catch (_: IOException) { break }
                    // A caller that goes away mid-request ends only its own thread.
                    thread(isDaemon = true) { try { c.use { serve(app, wallet, it) } } catch (_: IOException) {} }
                }
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            try { server?.close() } catch (_: IOException) {}
            // Cleared so the next start opens a new socket.
            server = null
        }
    }

    /** Sound the door: a high-priority notice with the ask that opens the app. */
    fun nudge(ctx: Context, title: String, body: String) {
        channel(ctx, ASK_CHANNEL, "Link asks", NotificationManager.IMPORTANCE_HIGH)
        // May be null. The notice then has no tap action.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val note = Notification.Builder(ctx, ASK_CHANNEL)
            .setSmallIcon(R.drawable.link_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(Notification.CATEGORY_CALL)
            .setAutoCancel(true)
        // FLAG_IMMUTABLE is required on recent Android versions, which reject a PendingIntent
        // without a mutability flag.
        if (open != null) note.setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE))
        manager(ctx).notify(ASK_ID, note.build())
    }

    fun quiet(ctx: Context) { manager(ctx).cancel(ASK_ID) }

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun channel(ctx: Context, id: String, name: String, importance: Int) {
        manager(ctx).createNotificationChannel(NotificationChannel(id, name, importance))
    }

    /** One request: a POST with a JSON body, answered with JSON. */
    private fun serve(app: Application, wallet: Wallet, c: Socket) {
        // A stalled caller hits SocketTimeoutException after 30 s, which ends only its own thread.
        c.soTimeout = 30_000
        val input = BufferedInputStream(c.getInputStream())
        // Header lines up to the blank line. End of stream returns null, which also ends the
        // sequence.
        val head = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        // For "POST /pay HTTP/1.1" this gives method POST and path /pay. A query string stays in
        // path, so "/pay?x" gets 404. With no request line, nothing is answered.
        val (method, path) = head.firstOrNull()?.split(' ')?.let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } } ?: return
        // The header name is matched case-insensitively. "Content-Length: 17" gives 17, and a
        // missing or unparsable value gives 0.
        val length = head.firstNotNullOfOrNull { h ->
            h.takeIf { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toIntOrNull()
        } ?: 0
        // Blocks until length bytes arrive. If the caller closes early, EOFException ends the
        // thread.
        val body = String(ByteArray(length).also { DataInputStream(input).readFully(it) }, Charsets.UTF_8)
        // Non-POST gets 405, and a blank body counts as {}. Any exception from the JSON parse or
        // the wallet becomes 400 with its message.
        val (code, answer) = if (method != "POST") 405 to JSONObject().put("error", "POST only")
            else try { answer(app, wallet, path, JSONObject(body.ifBlank { "{}" })) }
            catch (e: Exception) { 400 to JSONObject().put("error", e.message ?: "failed") }
        val out = answer.toString().toByteArray(Charsets.UTF_8)
        c.getOutputStream().apply {
            // The status line carries only the code, with no reason phrase. Content-Length counts
            // the UTF-8 bytes of the body.
            write(("HTTP/1.1 $code\r\nContent-Type: application/json\r\nContent-Length: ${out.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
            write(out); flush()
        }
    }

    private fun answer(app: Application, wallet: Wallet, path: String, req: JSONObject): Pair<Int, JSONObject> {
        // The path is checked before the wallet, so an unknown path gets 404 even with no wallet.
        if (path !in setOf("/pay", "/sign", "/open")) return 404 to JSONObject().put("error", "no such door")
        if (!wallet.hasWallet() || !wallet.isOpen) return 400 to JSONObject().put("error", "no wallet")
        val refused = 403 to JSONObject().put("error", "refused")
        return when (path) {
            "/pay" -> {
                val dest = req.optString("dest"); val toll = req.optLong("toll")
                val oracle = req.optString("oracle")
                val auto = LinkPrefs.autoSphone(app)
                // The sum shown to the person is 1, plus the toll clamped to 0..1000, plus 1 if an
                // oracle is named. Toll 5000 with an oracle gives 1002; toll 0 with none gives 1.
                val sats = 1 + toll.coerceIn(0L, 1000L) + if (oracle.isBlank()) 0 else 1
                // With auto S-Phone on, no ask is made. A No answer gives 403.
                if (!auto && !AskBus.ask(app, "Pay a call?", "Pay $dest $sats sats and the miner fee")) return refused
                // feePerKb defaults to 100 when absent.
                val txid = wallet.payPhone(dest, req.optString("payload"), req.optInt("feePerKb", 100), oracle, toll)
                DoorEvents.notes.tryEmit(if (auto) "S-Phone paid" else "Call paid")
                200 to JSONObject().put("txid", txid)
            }
            "/sign" -> {
                val message = req.optString("message")
                if (!AskBus.ask(app, "Sign a message?", "Sign with your identity key: $message")) return refused
                val (pubkey, sig) = wallet.signUtf8(message)
                200 to JSONObject().put("pubkey", pubkey).put("sig", sig)
            }
            else -> {
                // Only /open reaches this branch, since the path was checked above.
                if (!AskBus.ask(app, "Open a sealed note?", "Open a note sealed for your identity key")) return refused
                200 to JSONObject().put("text", wallet.openSeal(req.optString("seal")))
            }
        }
    }

    /**
     * Reads one byte at a time, so the body bytes after the headers stay in input for readFully.
     * Each byte becomes one char, an LF ends the line, a trailing CR is dropped, and end of stream
     * with nothing read gives null.
     */
    private fun line(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
        }
    }
}
