// Stand-in for WireGuard's native backend (com.wireguard.android.backend.GoBackend from
// com.wireguard.android:tunnel): the real one loads a device library that can't load under
// Robolectric. Same package and public API; it only records each tunnel's state. It comes first
// on the test class path, so Robolectric runs use it; the rest of the tunnel package is real.
package com.wireguard.android.backend;

import android.content.Context;
import com.wireguard.config.Config;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class GoBackend implements Backend {
    private final Map<String, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context) {}

    @Override public synchronized Set<String> getRunningTunnelNames() {
        Set<String> up = new java.util.HashSet<>();
        for (Map.Entry<String, Tunnel.State> e : states.entrySet())
            if (e.getValue() == Tunnel.State.UP) up.add(e.getKey());
        return up;
    }

    @Override public synchronized Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State s = states.get(tunnel.getName());
        return s == null ? Tunnel.State.DOWN : s;
    }

    @Override public Statistics getStatistics(Tunnel tunnel) { return new Statistics(); }

    @Override public String getVersion() { return "stand-in"; }

    @Override public boolean isAlwaysOn() { return false; }

    @Override public boolean isLockdownEnabled() { return false; }

    @Override public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.TOGGLE)
            state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        states.put(tunnel.getName(), state);
        tunnel.onStateChange(state);
        return state;
    }
}
