// Stand-in for the maker's library com.dalvadex.common: facts about this machine (IP and MAC
// addresses), the trading day, reachability of a server and name helpers.
package com.dalvadex.common.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {

    private static final int CONNECT_TIMEOUT_MILLIS = 1000;

    /**
     * The IPv4 address of this machine on its network, else its loopback address.
     */
    public static String getLocalHostIP() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (SocketException | UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * The hardware addresses of the network interfaces that are up, as "00-1A-2B-3C-4D-5E".
     */
    public static List<String> getMacAddrs() {
        List<String> macs = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.isUp() ? networkInterface.getHardwareAddress() : null;
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    text.append(text.length() > 0 ? "-" : "").append(String.format("%02X", b));
                }
                if (!macs.contains(text.toString())) {
                    macs.add(text.toString());
                }
            }
        } catch (SocketException e) {
            return macs;
        }
        return macs;
    }

    /**
     * The name with its first letter upper case: "netPosition" gives "NetPosition".
     */
    public static String captureName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Today as yyyyMMdd, or the next Monday on a Saturday or Sunday.
     */
    public static int getTradingDay() {
        LocalDate day = LocalDate.now();
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        return day.getYear() * 10000 + day.getMonthValue() * 100 + day.getDayOfMonth();
    }

    /**
     * Whether a TCP connection to host:port opens within a second.
     */
    public static boolean available(String host, int port) {
        if (host == null || host.trim().isEmpty() || port <= 0 || port > 65535) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host.trim(), port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
