/*
 * Runs one WireGuard tunnel for premium users. servers() fetches the region list and records
 * whether any exist. connect() checks premium status, registers the device's public key with the
 * API through post(), builds a Config from the reply and raises the tunnel through a lazily
 * created GoBackend. The private key, the last server id and the availability flag live in the
 * "vpn" preferences, and the connected flow is shared by every entry point and the tunnel
 * callback. The public functions block on network I/O, and connect() also sleeps, so callers
 * should keep them off the main thread.
 */
package com.valroza.android.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * VPN premium feature. The tunnel is standard WireGuard via GoBackend.
 * The key is generated on this device and only its public half is sent
 * to the server.
 */
object Vpn {

    private const val API = "https://vpn-service.example/api/vpn.php"

    /**
     * Written by onStateChange, connect, disconnect and refreshState, so it holds whichever value
     * was set last.
     */
    val connected = MutableStateFlow(false)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("vpn", Context.MODE_PRIVATE)

    /**
     * Volatile makes the cached backend visible across threads, but the null check and the
     * assignment in backend() are not synchronized.
     */
    @Volatile
    private var backend: GoBackend? = null

    /**
     * Built from the application context, so the cached backend does not hold on to an Activity.
     */
    private fun backend(ctx: Context): GoBackend =
        backend ?: GoBackend(ctx.applicationContext).also { backend = it }

    /**
     * The same Tunnel object is passed to every setState and getState call, and the backend
     * reports state changes back through onStateChange.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "example"
        override fun onStateChange(newState: Tunnel.State) {
            connected.value = (newState == Tunnel.State.UP)
        }
    }

    /** The device's WireGuard keypair, generated once and kept on-device. */
    private fun keyPair(ctx: Context): KeyPair {
        // A stored private key is restored and the public key is derived from it. If decoding
        // fails, a fresh pair is returned without being saved.
        val saved = prefs(ctx).getString("priv", null)
        if (saved != null) {
            return try { KeyPair(Key.fromBase64(saved)) } catch (_: Exception) { KeyPair() }
        }
        val kp = KeyPair()
        prefs(ctx).edit().putString("priv", kp.privateKey.toBase64()).apply()
        return kp
    }

    /**
     * Returns an empty string until a connect has succeeded.
     */
    fun lastServer(ctx: Context): String = prefs(ctx).getString("server", "") ?: ""
    /**
     * Set only by a servers() call that succeeded, and false before any has.
     */
    fun available(ctx: Context): Boolean = prefs(ctx).getBoolean("available", false)

    /** Fetch the live region list from the server; null if it can't be reached. */
    fun servers(ctx: Context): List<VpnServer>? {
        return try {
            val conn = (URL("$API?action=servers").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 10000
                setRequestProperty("User-Agent", "Example-App-Android")
            }
            // A missing "servers" array gives an empty list, so {"servers":[]} and {} both store
            // available=false.
            val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            conn.disconnect()
            val arr = j.optJSONArray("servers")
            val out = arr?.let { a ->
                (0 until a.length()).map { i ->
                    val s = a.getJSONObject(i)
                    VpnServer(s.optString("id"), s.optString("name"), s.optString("location"),
                        s.optBoolean("online"))
                }
            } ?: emptyList()
            // Any exception skips this write and returns null, so the flag keeps its earlier
            // value.
            prefs(ctx).edit().putBoolean("available", out.isNotEmpty()).apply()
            out
        } catch (_: Exception) { null }
    }

    /** POST a JSON action to the VPN API; returns the parsed response. */
    private fun post(body: JSONObject): JSONObject = try {
        val conn = (URL(API).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 10000; readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "Example-App-Android")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Non-2xx bodies are read from errorStream, so the API's own JSON error still reaches
        // connect().
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        val j = JSONObject(stream.bufferedReader().use { it.readText() })
        conn.disconnect()
        j
    } catch (_: Exception) {
        JSONObject().put("ok", false).put("error", "Couldn't reach vpn-service.example. Check your internet.")
    }

    /** Full connect flow. Returns null on success, else a message. */
    fun connect(ctx: Context, serverId: String): String? {
        val prem = PremiumKey.load(ctx)
        if (!prem.premium) return "The VPN comes with Example Premium."
        val kp = keyPair(ctx)
        val res = post(JSONObject()
            .put("action", "connect").put("key", prem.key)
            .put("server", serverId).put("pubkey", kp.publicKey.toBase64())
            .put("device", "Android ${Build.MODEL}"))
        // A missing "ok" counts as failure, and the server's "error" text is preferred over the
        // fallback.
        if (!res.optBoolean("ok")) return res.optString("error", "Couldn't connect.")
        return try {
            val iface = Interface.Builder()
                .setKeyPair(kp)
                .parseAddresses(res.getString("address"))
                .parseDnsServers(res.getString("dns"))
                .build()
            val peer = Peer.Builder()
                .parsePublicKey(res.getString("server_pubkey"))
                .parseEndpoint(res.getString("endpoint"))
                .parseAllowedIPs(res.getString("allowed_ips"))
                .parsePersistentKeepalive(res.optInt("keepalive", 25).toString())
                .build()
            val config = Config.Builder().setInterface(iface).addPeer(peer).build()
            // Brief pause before bringing the tunnel up.
            Thread.sleep(1500)
            // If setState throws, the catch below returns a message and the saved server and
            // connected are left unchanged.
            backend(ctx).setState(tunnel, Tunnel.State.UP, config)
            prefs(ctx).edit().putString("server", serverId).apply()
            connected.value = true
            null
        } catch (e: Exception) {
            "Couldn't start the VPN: ${e.message ?: "unknown error"}"
        }
    }

    fun disconnect(ctx: Context) {
        // Teardown errors are ignored, so local state is still reset and the server is still told.
        // The post result is discarded.
        try { backend(ctx).setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
        connected.value = false
        val prem = PremiumKey.load(ctx)
        post(JSONObject().put("action", "disconnect").put("key", prem.key)
            .put("pubkey", keyPair(ctx).publicKey.toBase64()))
    }

    /** Re-read the tunnel state. */
    fun refreshState(ctx: Context) {
        // Any backend error is reported as disconnected.
        connected.value = try { backend(ctx).getState(tunnel) == Tunnel.State.UP } catch (_: Exception) { false }
    }
}
