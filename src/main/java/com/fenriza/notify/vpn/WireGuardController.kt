package com.fenriza.notify.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream

/**
 * Runs an in-app WireGuard tunnel through [GoBackend].
 *
 * Callers are responsible for the system VPN consent dialog: launch the intent
 * returned by [prepare] (if any), then call [bringUp] once consent has been
 * granted. The controller keeps one tunnel per process and reuses it while
 * the tunnel name stays the same.
 */
object WireGuardController {
    private var backend: GoBackend? = null
    private var currentTunnel: NebulaTunnel? = null
    @Volatile private var currentState: Tunnel.State = Tunnel.State.DOWN

    /** Returns a non-null intent when the system VPN consent dialog must be shown. */
    fun prepare(context: Context): Intent? = VpnService.prepare(context.applicationContext)

    fun isActive(): Boolean = currentState == Tunnel.State.UP

    fun currentStateLabel(): String = currentState.name

    fun bringUp(context: Context, tunnelName: String, configText: String): Result<String> = runCatching {
        val config = Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
        val gb = backend ?: GoBackend(context.applicationContext).also { backend = it }
        // The same tunnel object is passed again while the name matches.
        val tunnel = currentTunnel?.takeIf { it.name == tunnelName } ?: NebulaTunnel(tunnelName)
        // If setState throws, runCatching returns a failure and the fields below keep their old
        // values, so state is recorded only after the backend accepts the config.
        gb.setState(tunnel, Tunnel.State.UP, config)
        currentTunnel = tunnel
        currentState = Tunnel.State.UP
        tunnelName
    }

    fun bringDown(context: Context): Result<Unit> = runCatching {
        // With no tunnel, this succeeds without touching the backend.
        val tunnel = currentTunnel ?: return@runCatching
        val gb = backend ?: GoBackend(context.applicationContext).also { backend = it }
        gb.setState(tunnel, Tunnel.State.DOWN, null)
        currentState = Tunnel.State.DOWN
        currentTunnel = null
    }

    private class NebulaTunnel(private val tunnelName: String) : Tunnel {
        override fun getName(): String = tunnelName
        override fun onStateChange(newState: Tunnel.State) {
            // The backend also reports state here, so currentState can change outside bringUp and
            // bringDown; it is volatile for readers on other threads.
            currentState = newState
        }
    }
}
