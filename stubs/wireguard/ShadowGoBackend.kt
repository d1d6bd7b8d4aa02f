/*
 * A stand-in for WireGuard's GoBackend (com.wireguard.android:tunnel), registered as a Robolectric
 * shadow by the tests: the real backend loads a native Android library (wg-go) and brings up a
 * device's VPN interface, which the host can't. Not app code.
 */
package wireguardstub

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * The host's stand-in for WireGuard's GoBackend, whose native library (wg-go) runs only on a
 * device: it loads nothing, takes each tunnel state it is given and tells the tunnel, as the
 * backend does once the system has brought the interface up or down.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {
    class Change(val tunnelName: String, val state: Tunnel.State, val config: Config?)

    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        changes.add(Change(tunnel.name, state, config))
        tunnel.onStateChange(state)
        return state
    }

    companion object {
        /** Every state change the app asked for, oldest first. */
        val changes = mutableListOf<Change>()

        @Resetter
        @JvmStatic
        fun reset() = changes.clear()
    }
}
