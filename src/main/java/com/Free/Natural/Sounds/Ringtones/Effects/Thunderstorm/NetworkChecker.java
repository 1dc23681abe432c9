package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        boolean result = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Stops at the first interface that is up and not loopback; a null enumeration gives
            // false.
            while (!result && interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up means the interface is active, not that the internet can be reached.
                result = networkInterface.isUp() && !networkInterface.isLoopback();
            }
        } catch (SocketException exception) {
            // no interface can be read: no network
        }
        return result;
    }
}
