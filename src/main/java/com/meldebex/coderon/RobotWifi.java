/*
 * The board's Wi-Fi protocol: the same tab-separated commands and JSON replies as the Bluetooth
 * service, over a TCP socket opened through the Wi-Fi network, so RobotBluetooth's command,
 * response and perform code serves both. connect checks INFO as the Bluetooth link does, stores the
 * password and model, and marks the board in the "wifiProtocol" preferences so later requests for
 * it come here. A board that doesn't answer the protocol ends connect with ConnectException or
 * SocketTimeoutException, which sends MainActivity to the HTTP panel instead.
 */
package com.meldebex.coderon;

import android.content.Context;
import android.net.Network;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class RobotWifi extends RobotBluetooth {
    static final int PORT = 3333;
    /**
     * Volatile so that other threads calling connected or link see the latest socket.
     */
    volatile Socket tcp;

    RobotWifi(MainActivity app) {
        super(app);
    }

    @Override
    Closeable link() {
        return tcp;
    }

    @Override
    boolean connected() {
        Socket current = tcp;
        // Reads tcp once into a local, so a concurrent disconnect that sets it to null can't
        // change it between the checks.
        return current != null && current.isConnected() && !current.isClosed();
    }

    @Override
    void disconnect() {
        // Clears the tag, the socket field and the id before closing, so the board already counts
        // as disconnected. Close errors are ignored because the socket is dropped anyway.
        connectionTag = "";
        Socket old = tcp;
        tcp = null;
        currentId = "";
        if (old != null) {
            try {
                old.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    JSONObject connect(JSONObject request) throws Exception {
        String requestedId = request.optString("deviceId");
        String password = request.optString("password");
        Network network = app.wifi();
        disconnect();
        // Created from the Wi-Fi Network's factory, so the socket is bound to that network.
        Socket socket = network.getSocketFactory().createSocket();
        try {
            // Refused or silent ports surface as ConnectException or SocketTimeoutException.
            socket.connect(new InetSocketAddress(app.board().replaceFirst(":[0-9]+$", ""), PORT), 3500);
            // The 3.5 s read timeout makes a silent board fail quickly during INFO and is raised
            // to 15 s afterwards. The host is app.board() with any trailing :port removed, so
            // "host:80" becomes "host", and PORT is always used.
            socket.setSoTimeout(3500);
        } catch (IOException error) {
            // tcp isn't set yet, so the socket must be closed here.
            socket.close();
            throw error;
        }
        tcp = socket;
        input = socket.getInputStream();
        output = socket.getOutputStream();
        // Tries the request's password first, then the one stored for the requested id, then a
        // built-in default.
        if (password.isEmpty() && !requestedId.isEmpty()) password = app.stored(requestedId);
        if (password.isEmpty()) password = "Nextron2026";
        // A tab, CR or LF would split the tab-separated, newline-ended command line; (?s) lets .
        // match across newlines.
        if (password.matches("(?s).*[\t\r\n].*")) throw new IOException("Şifre biçimi geçersiz.");
        JSONObject info;
        try {
            output.write(("INFO\t" + password + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            info = response();
        } catch (Exception silent) {
            // Any write or read failure is reported as ConnectException, meaning the board doesn't
            // speak this protocol.
            disconnect();
            throw new ConnectException("Kart Wi-Fi protokolüne yanıt vermedi.");
        }
        socket.setSoTimeout(15000);
        String realId = info.optString("id");
        String model = info.optString("model");
        // The board is accepted only with no error, a 12-hex id, protocol 1, one of the two
        // models, and the requested id when one was given.
        if (info.has("error") || !realId.matches("[A-Fa-f0-9]{12}") || info.optInt("protocol") != 1
                || (!model.equals("NEXTRON") && !model.equals("SPEEDRON"))
                || (!requestedId.isEmpty() && !requestedId.equals(realId))) {
            disconnect();
            throw new IOException(info.has("error") ? info.getString("error") : "Kart kimliği veya ürün modeli eşleşmiyor.");
        }
        // The password and model are saved only after the board has proved its identity.
        app.store(realId, password);
        app.getSharedPreferences("deviceModels", Context.MODE_PRIVATE).edit().putString(realId, model).apply();
        app.getSharedPreferences("wifiProtocol", Context.MODE_PRIVATE).edit().putBoolean(realId, true).apply();
        currentId = realId;
        connectionTag = UUID.randomUUID().toString();
        return info.put("transport", "wifi");
    }

    @Override
    JSONObject request(String type, JSONObject command) throws Exception {
        if (type.equals("connect") || type.equals("wifiCheck")) return connect(command);
        String deviceId = command.getString("deviceId");
        // Reconnects when the link is down or bound to another board. Only deviceId is passed, so
        // the password comes from storage or the default.
        if (!connected() || !currentId.equals(deviceId)) connect(new JSONObject().put("deviceId", deviceId));
        String password = app.stored(deviceId);
        // Every request first re-sends INFO and checks the reply against deviceId.
        JSONObject info = command(password, "INFO");
        checkIdentity(info, deviceId);
        if (type.equals("tuneRead") || type.equals("tuneWrite")) {
            int mask = number(command, "mask", 0, 14);
            JSONObject result;
            if (type.equals("tuneWrite")) {
                JSONObject values = command.getJSONObject("values");
                StringBuilder encoded = new StringBuilder();
                String[] names = {"speed", "turnSpeed", "turnMs", "lineThreshold", "opponentThreshold"};
                int[] maxima = {255, 255, 5000, 4095, 4095};
                // Values are sent comma-separated in the fixed order of names, each read with
                // bounds 0 and its maximum, for example "120,90,300,2000,1500".
                for (int index = 0; index < names.length; index++)
                    encoded.append(index > 0 ? "," : "").append(number(values, names[index], 0, maxima[index]));
                result = command(password, "TUNESET", "" + mask, encoded.toString());
            } else {
                result = command(password, "TUNEGET", "" + mask);
            }
            // The reply must echo schema 1 and the same mask. The -1 default means a missing mask
            // never matches any mask from 0 to 14.
            if (result.optInt("schema") != 1 || result.optInt("mask", -1) != mask) throw new IOException("Taktik yanıtı uyumsuz.");
            return result;
        }
        if (type.equals("settings")) {
            String name = command.getString("name");
            String next = command.optString("newPassword");
            // The name must be 1 to 32 letters, digits, _ or -. A non-empty new password must be 8
            // to 63 printable ASCII characters without spaces.
            if (!name.matches("[A-Za-z0-9_-]{1,32}") || (!next.isEmpty() && !next.matches("[!-~]{8,63}")))
                throw new IOException("Ad veya şifre biçimi geçersiz.");
            JSONObject result = command(password, "SETTINGS", name, next);
            // The stored password changes only after SETTINGS returns without throwing.
            if (!next.isEmpty()) app.store(deviceId, next);
            return result;
        }
        return perform(type, command, info, password);
    }
}
