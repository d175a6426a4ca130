/*
 * Builds a JSON object with the device's MAC address and model; get fills it, and mac picks the
 * address by walking the network interfaces.
 */
package ixnolix.app.common;

import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * The device's MAC (of eth0, else wlan0, else the first interface that has one) and model.
     */
    public static JSONObject get() {
        JSONObject info = new JSONObject();
        try {
            info.put("mac", mac());
            info.put("model", Build.MODEL);
        } catch (JSONException e) {
            AppLog.error(e);
        }
        return info;
    }

    private static String mac() {
        String found = "";
        try {
            // Order of preference: eth0 returns at once, wlan0 replaces any earlier pick, and
            // otherwise the first qualifying interface stays. With none, or on a SocketException,
            // the result is empty.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                // Interfaces with no address, or with one that isn't six bytes long, are skipped.
                if (address == null || address.length != 6) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : address) {
                    // Each byte becomes two upper-case hex digits joined by colons, so the byte -1
                    // gives FF and a full address reads like 00:1A:2B:3C:4D:5E.
                    text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                if (nif.getName().equals("eth0")) {
                    return text.toString();
                }
                if (found.isEmpty() || nif.getName().equals("wlan0")) {
                    found = text.toString();
                }
            }
        } catch (SocketException e) {
            AppLog.error(e);
        }
        return found;
    }
}
