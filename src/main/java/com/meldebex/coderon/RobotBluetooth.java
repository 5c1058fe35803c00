/*
 * Manages a Bluetooth Classic RFCOMM link from the activity to a robot board. It finds nearby
 * boards by name, connects and checks the board's identity with an INFO exchange, and sends
 * tab-separated text commands that each get back one JSON line. Scanning runs on the UI thread and
 * answers through app.reply, using the reply id held in scanReply. One single-thread scheduled
 * executor both ends stalled scans and closes the socket when a command runs past its time limit.
 * Every request reads INFO again first, so perform can decide each operation from the flags and
 * profile the board reports.
 */
package com.meldebex.coderon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object owns one socket and one receiver at a time, and stays usable until close shuts its
 * timer down.
 */
class RobotBluetooth {
    final MainActivity app;
    BluetoothAdapter adapter;
    /**
     * Volatile so that a socket replaced or cleared by disconnect or connect is seen by other
     * threads that call connected or request.
     */
    volatile BluetoothSocket socket;
    /**
     * The streams of the latest socket, set only after socket.connect succeeds; line and command
     * read and write through them.
     */
    InputStream input;
    OutputStream output;
    /**
     * Empty whenever there is no verified connection; each successful connect assigns a fresh
     * random UUID, so two connections never share a tag.
     */
    volatile String connectionTag = "";
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * currentId holds the board id of the verified connection and is empty otherwise; request
     * compares it with the requested id to decide whether to reconnect.
     */
    String currentId = "", address = "";
    /**
     * -1 means no scan is running; otherwise it is the reply id to answer when the scan ends,
     * which blocks a second scan and lets the timeout tell whether its scan is still the current
     * one.
     */
    int scanReply = -1;
    /**
     * Keeps the receiver registered at most once and lets close unregister it only when needed.
     */
    boolean registered = false;
    /**
     * Keyed by MAC address, so a device listed both as bonded and by discovery appears once;
     * insertion order puts bonded devices first in the result.
     */
    final Map<String, JSONObject> found = new LinkedHashMap<>();

    /**
     * ACTION_FOUND adds the device; the only other action in the filter is discovery finished,
     * which ends a pending scan, and every exception is swallowed so one bad broadcast cannot
     * escape onReceive.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        add(device);
                    }
                } else if (scanReply != -1) {
                    // Acts only while a scan is pending, so a finish broadcast with no scan
                    // running is ignored.
                    finishScan();
                }
            } catch (Exception ignored) {
            }
        }
    };

    RobotBluetooth(MainActivity app) {
        this.app = app;
    }

    /**
     * Throws an IOException carrying a user-facing message when there is no adapter, when API 31+
     * lacks either the connect or the scan permission, or when Bluetooth is off; scan, connect and
     * request all call it first.
     */
    void ready() throws Exception {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            throw new IOException("Bu telefonda Bluetooth desteklenmiyor.");
        }
        if (Build.VERSION.SDK_INT >= 31 && (app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
                || app.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED)) {
            throw new IOException("Yakındaki cihazlar izni gerekiyor. Cihaz ekle üzerinden izin verin.");
        }
        if (!adapter.isEnabled()) {
            throw new IOException("Bluetooth kapalı. Bluetooth’u açıp tekrar deneyin.");
        }
    }

    /**
     * All work runs on the UI thread, and failures are reported through app.reply instead of being
     * thrown, with scanReply reset so that a new scan can start.
     */
    void scan(int reply) {
        app.runOnUiThread(() -> {
            try {
                if (scanReply != -1) {
                    throw new IOException("Cihaz araması zaten sürüyor.");
                }
                if (Build.VERSION.SDK_INT >= 31
                        && (app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED
                        || app.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED)) {
                    // The permission dialog is only opened here; the scan ends with an error, and
                    // the user must start it again after granting.
                    app.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT}, 91);
                    throw new IOException("İzin penceresini onayladıktan sonra Yeniden ara’ya dokun.");
                }
                // Below API 31, discovery also needs fine location permission.
                if (Build.VERSION.SDK_INT < 31
                        && app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    app.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            91);
                    throw new IOException("Bluetooth taraması için konum iznini verip yeniden ara.");
                }
                ready();
                // The list is rebuilt on each scan, starting with already bonded devices that pass
                // the name filter.
                found.clear();
                for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                    add(bonded);
                }
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                // The receiver is registered once for the object's lifetime; API 33 and later take
                // the extra exported flag argument.
                if (!registered) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        app.registerReceiver(receiver, filter);
                    }
                    registered = true;
                }
                // Stops any discovery already in progress before starting a fresh one.
                adapter.cancelDiscovery();
                // Set before startDiscovery, so devices and the finish event from this discovery
                // are tied to this reply.
                scanReply = reply;
                if (!adapter.startDiscovery()) {
                    throw new IOException("Tarama başlatılamadı. Bluetooth’u ve Android 11 veya öncesinde konumu açın.");
                }
                // Ends the scan after 15 seconds if discovery has not finished on its own.
                timer.schedule(() -> app.runOnUiThread(() -> {
                    // The timeout ends only its own scan; for example, if scan 5 finished after 8
                    // seconds and scan 6 is running, the timer for 5 sees scanReply 6 and does
                    // nothing.
                    if (scanReply == reply) {
                        finishScan();
                    }
                }), 15, TimeUnit.SECONDS);
            } catch (Exception exception) {
                // Clears the pending state so a failed scan does not block the next one.
                scanReply = -1;
                app.reply(reply, null, app.error(exception));
            }
        });
    }

    /**
     * Ignores devices with no name or a name outside three fixed prefixes; a later sighting of the
     * same address replaces the earlier entry, so the paired flag reflects the latest record.
     */
    void add(BluetoothDevice device) throws Exception {
        String name = device.getName();
        if (name == null || !(name.startsWith("CodeRon-") || name.startsWith("NEXTRON")
                || name.startsWith("SPEEDRON"))) {
            return;
        }
        found.put(device.getAddress(), new JSONObject().put("name", name)
                .put("address", device.getAddress())
                .put("paired", device.getBondState() == BluetoothDevice.BOND_BONDED));
    }

    /**
     * Reads and clears scanReply before replying, so when both the broadcast and the timeout call
     * this, only the first sends the list as a JSON array and the second returns early.
     */
    void finishScan() {
        int reply = scanReply;
        if (reply < 0) {
            return;
        }
        scanReply = -1;
        try {
            adapter.cancelDiscovery();
            app.reply(reply, new JSONArray(found.values()), null);
        } catch (Exception exception) {
            app.reply(reply, null, app.error(exception));
        }
    }

    /**
     * Clears the tag, id and socket field before closing, so other threads stop seeing the old
     * socket as current; errors from close are ignored.
     */
    void disconnect() {
        connectionTag = "";
        BluetoothSocket old = socket;
        socket = null;
        currentId = "";
        if (old != null) {
            try {
                old.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Like Callable, a lambda body that may throw any exception, run by timed.
     */
    interface Work<T> {
        T run() throws Exception;
    }

    /**
     * The open link that timed closes when a command runs past its limit.
     */
    Closeable link() {
        return socket;
    }

    <T> T timed(int seconds, Work<T> work) throws Exception {
        // Captures the socket at the start, and after the given seconds the watchdog closes it,
        // which makes a blocked read or write throw; in connect the new socket is assigned before
        // this runs, so a hanging connect is cut off too.
        Closeable current = link();
        // Closing the socket unblocks pending reads/writes once the time limit passes.
        final ScheduledFuture<?> watchdog = timer.schedule(() -> {
            if (current != null) {
                try {
                    current.close();
                } catch (Exception ignored) {
                }
            }
        }, seconds, TimeUnit.SECONDS);
        try {
            return work.run();
        } catch (Exception exception) {
            // Any failure, including a timeout, drops the link, so the next request reconnects
            // through request's check instead of reusing a stream left at an unknown point.
            disconnect();
            throw exception;
        } finally {
            // Cancelling after the work ends keeps a late watchdog from closing a socket that
            // finished in time.
            watchdog.cancel(false);
        }
    }

    /**
     * Reads byte by byte until LF, drops CR so that both CRLF and LF endings work, and decodes
     * UTF-8 only at the end so multibyte characters are never split; end of stream fails the read.
     */
    String line() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (true) {
            int value = input.read();
            if (value == -1) {
                throw new IOException("Bluetooth bağlantısı kesildi.");
            }
            if (value == '\n') {
                return bytes.toString("UTF-8");
            }
            if (value != '\r') {
                bytes.write(value);
            }
            // Checked after each stored byte, so a line may hold at most 16000 bytes; the 16001st
            // byte fails.
            if (bytes.size() > 16000) {
                throw new IOException("Kart yanıtı çok büyük.");
            }
        }
    }

    /**
     * Strips BOM characters and whitespace and skips up to 12 lines that do not start with "{";
     * the first line that does must parse as JSON or the call fails at once.
     */
    JSONObject response() throws Exception {
        for (int attempts = 0; attempts < 12; attempts++) {
            String value = line().replace("\uFEFF", "").trim();
            if (!value.startsWith("{")) {
                continue;
            }
            try {
                return new JSONObject(value);
            } catch (JSONException exception) {
                throw new IOException("Kart yanıtı okunamadı; bağlantıyı yeniden kur.");
            }
        }
        throw new IOException("Kart servis yanıtı alınamadı.");
    }

    /**
     * Returns the model saved for this board id at connect, or a fixed default model string when
     * none is stored.
     */
    String modelFor(String deviceId) {
        return app.getSharedPreferences("deviceModels", Context.MODE_PRIVATE)
                .getString(deviceId, "NEXTRON");
    }

    boolean connected() {
        return socket != null && socket.isConnected();
    }

    /**
     * INFO must report the same id, the stored model and protocol 1; any mismatch drops the link
     * before failing.
     */
    void checkIdentity(JSONObject info, String deviceId) throws Exception {
        if (!deviceId.equals(info.optString("id")) || !modelFor(deviceId)
                .equals(info.optString("model")) || info.optInt("protocol") != 1) {
            disconnect();
            throw new IOException("Kart kimliği veya modeli doğrulanamadı.");
        }
    }

    /**
     * Builds the first value, a tab, the password, then a tab before each further value, ending in
     * a newline; for example command("pw", "DATA", "0", "ab") sends "DATA\tpw\t0\tab\n". Tabs, CR
     * and LF are rejected in every field because they are the delimiters, and at least one value
     * is required.
     */
    JSONObject command(String password, String ...values) throws Exception {
        for (String value : values) {
            if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
                    || value.indexOf('\t') >= 0) {
                throw new IOException("Komut biçimi geçersiz.");
            }
        }
        if (password.indexOf('\n') >= 0 || password.indexOf('\r') >= 0
                || password.indexOf('\t') >= 0) {
            throw new IOException("Şifre biçimi geçersiz.");
        }
        // The whole send and reply share a 12-second limit, so a board that never answers causes a
        // disconnect.
        return timed(12, () -> {
            StringBuilder line = new StringBuilder(values[0]);
            line.append('\t').append(password);
            for (int index = 1; index < values.length; index++) {
                line.append('\t').append(values[index]);
            }
            byte[] data = line.append('\n').toString().getBytes("UTF-8");
            // Long lines are sent in 128-byte pieces with short pauses so the board can keep up.
            for (int offset = 0; offset < data.length;) {
                // Pauses only when the whole line is over 480 bytes: a 600-byte line is written as
                // 128, 128, 128, 128 and 88 bytes with four 12 ms pauses, while a 400-byte line
                // goes out in four writes with none.
                int size = Math.min(128, data.length - offset);
                output.write(data, offset, size);
                offset += size;
                if (data.length > 480 && offset < data.length) {
                    output.flush();
                    Thread.sleep(12);
                }
            }
            output.flush();
            JSONObject response = response();
            // A board-side error becomes an IOException with the board's text, and because this
            // runs inside timed it also disconnects.
            if (response.has("error")) {
                throw new IOException(response.getString("error"));
            }
            return response;
        });
    }

    /**
     * Validates the model and the address, drops any current link, opens an RFCOMM socket to a
     * fixed service-record UUID within 35 seconds, then checks the board with INFO before saving
     * anything.
     */
    JSONObject connect(JSONObject command) throws Exception {
        ready();
        String address = command.getString("address");
        String requestedId = command.optString("deviceId");
        String model = command.optString("model", "NEXTRON");
        if (!model.equals("NEXTRON") && !model.equals("SPEEDRON")) {
            throw new IOException("Ürün modeli desteklenmiyor.");
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IOException("Bluetooth adresi geçersiz.");
        }
        disconnect();
        // Discovery is stopped because an ongoing inquiry competes with the connection attempt.
        adapter.cancelDiscovery();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        timed(35, () -> {
            socket.connect();
            return null;
        });
        // Streams are taken only after the connection succeeded; a failed connect has already
        // thrown inside timed.
        input = socket.getInputStream();
        output = socket.getOutputStream();
        String password = command.optString("password");
        // Password order: the one in the command, then the one stored for the requested id, then a
        // fixed default.
        if (password.isEmpty() && !requestedId.isEmpty()) {
            password = app.stored(requestedId);
        }
        if (password.isEmpty()) {
            password = "Nextron2026";
        }
        JSONObject info = command(password, "INFO");
        String realId = info.getString("id");
        // The verified id must be exactly 12 hex digits, the protocol 1, the model the requested
        // one, and the id equal to the requested id when one was given; otherwise the link is
        // dropped.
        if (!realId.matches("[A-Fa-f0-9]{12}") || info.optInt("protocol") != 1
                || !model.equals(info.optString("model"))
                || (!requestedId.isEmpty() && !requestedId.equals(realId))) {
            disconnect();
            throw new IOException("Kart kimliği veya ürün modeli eşleşmiyor.");
        }
        // Saves password, model and address under the real id; request and modelFor use them later
        // to reconnect without the user.
        app.store(realId, password);
        app.getSharedPreferences("deviceModels", Context.MODE_PRIVATE)
                .edit().putString(realId, model).apply();
        this.address = address;
        currentId = realId;
        connectionTag = UUID.randomUUID().toString();
        app.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                .edit().putString(realId, address).apply();
        // Returns the board's INFO with the address and transport added.
        return info.put("address", address).put("transport", "bluetooth");
    }

    /**
     * Apart from btConnect, each call needs a deviceId; if the link is missing, closed or to
     * another board, it reconnects using the saved address and model. For example, while linked to
     * board A, a request for B replaces A's link with B's.
     */
    JSONObject request(String type, JSONObject command) throws Exception {
        if (type.equals("btConnect")) {
            return connect(command);
        }
        String deviceId = command.getString("deviceId");
        ready();
        if (socket == null || !socket.isConnected() || !currentId.equals(deviceId)) {
            String saved = app.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                    .getString(deviceId, "");
            if (saved.isEmpty()) {
                throw new IOException("Önce cihazı Bluetooth ile bağlayın.");
            }
            connect(new JSONObject().put("deviceId", deviceId).put("address", saved)
                    .put("model", modelFor(deviceId)));
        }
        String password = app.stored(deviceId);
        // INFO is read on every request, so perform always decides from the board's current flags
        // and profile.
        JSONObject info = command(password, "INFO");
        checkIdentity(info, deviceId);
        return perform(type, command, info, password);
    }

    /**
     * Dispatches on the type prefix; each family first checks flags from the fresh INFO, then
     * validates the command fields before sending anything to the board.
     */
    JSONObject perform(String type, JSONObject command, JSONObject info, String password)
            throws Exception {
        if (type.startsWith("pid")) {
            // PID operations require one specific model string and pidEnabled equal to 1 in INFO.
            if (!"SPEEDRON".equals(info.optString("model"))
                    || info.optInt("pidEnabled") != 1) {
                throw new IOException("SPEEDRON PID için bu projeyi CodeRon 1.17 ile derleyip karta yükle (servis 0.12).");
            }
            String projectId = command.getString("projectId");
            // Project ids are 1 to 120 letters, digits, underscores or hyphens.
            if (!projectId.matches("[A-Za-z0-9_-]{1,120}")) {
                throw new IOException("Proje kimliği geçersiz.");
            }
            // The hash of the project id must equal the board's reported profile, so commands go
            // only to a board running that project.
            String profile = LocalCompiler.hash(projectId.getBytes("UTF-8"));
            if (!profile.equals(info.optString("profile"))) {
                throw new IOException("Karttaki program açık projeye ait değil. Doğru projeyi aç veya derleyip yükle.");
            }
            int mask = number(command, "mask", 0, 14);
            JSONObject result;
            if (type.equals("pidGet") || type.equals("pidReload") || type.equals("pidSense")) {
                // The three read-style operations send only the opcode, profile and mask, the mask
                // being a whole number from 0 to 14.
                result = command(password, type.equals("pidGet") ? "PIDGET"
                        : type.equals("pidReload") ? "PIDRELOAD" : "PIDSENSE",
                        profile, "" + mask);
            } else if (type.equals("pidSet")) {
                JSONArray values = command.getJSONArray("values");
                // Each of the 8 values must be a whole number from 0 to its limit at the same
                // index; for example 255.0 at index 3 passes, while 255.5 or 256 fails, and index
                // 7 allows only 0 or 1.
                int[] limits = {500000, 200000, 50000, 255, 255, 255, 2000, 1};
                if (values.length() != 8) {
                    throw new IOException("PID alanları eksik.");
                }
                StringBuilder encoded = new StringBuilder();
                for (int index = 0; index < 8; index++) {
                    Object value = values.get(index);
                    if (!(value instanceof Number)
                            || !Double.isFinite(((Number) value).doubleValue())
                            || ((Number) value).doubleValue() != ((Number) value).intValue()
                            || ((Number) value).intValue() < 0
                            || ((Number) value).intValue() > limits[index]) {
                        throw new IOException("PID değeri aralık dışında.");
                    }
                    if (index > 0) {
                        encoded.append(',');
                    }
                    encoded.append(((Number) value).intValue());
                }
                // The value at index 3 may not exceed the value at index 4.
                if (values.getInt(3) > values.getInt(4)) {
                    throw new IOException("Temel hız azami hızı aşamaz.");
                }
                String commandMode = command.getString("mode");
                if (!commandMode.equals("ram") && !commandMode.equals("save")) {
                    throw new IOException("Kayıt modu geçersiz.");
                }
                result = command(password, "PIDSET", profile, "" + mask,
                        commandMode, encoded.toString());
            } else if (type.equals("pidConfig")) {
                // Sends "count,white,ch,ch,..."; for example order [3,0,7] with white 1 is encoded
                // "3,1,3,0,7".
                JSONArray order = command.getJSONArray("order");
                if (order.length() < 2 || order.length() > 16) {
                    throw new IOException("2–16 sensör seç.");
                }
                StringBuilder encoded = new StringBuilder();
                encoded.append(order.length()).append(',').append(number(command, "white", 0, 1));
                // Bit set of channels already used, to reject duplicates.
                int seen = 0;
                for (int index = 0; index < order.length(); index++) {
                    Object value = order.get(index);
                    if (!(value instanceof Number)
                            || ((Number) value).doubleValue() != ((Number) value).intValue()) {
                        throw new IOException("Kanal tam sayı olmalı.");
                    }
                    if (((Number) value).intValue() < 0
                            || ((Number) value).intValue() > 15
                            || (seen & (1 << ((Number) value).intValue())) != 0) {
                        throw new IOException("Kanal sırası geçersiz.");
                    }
                    seen |= 1 << ((Number) value).intValue();
                    encoded.append(',').append(((Number) value).intValue());
                }
                result = command(password, "PIDCONFIG", profile, encoded.toString());
            } else if (type.equals("pidCalBegin") || type.equals("pidCalCommit")
                    || type.equals("pidCalCancel")) {
                // The three calibration-session operations send only the profile.
                result = command(password, type.equals("pidCalBegin") ? "PIDCALBEGIN"
                        : type.equals("pidCalCommit") ? "PIDCALCOMMIT" : "PIDCALCANCEL", profile);
            } else {
                throw new IOException("PID işlemi geçersiz.");
            }
            // Every PID reply must have schema 1 and echo the profile; mask-carrying types must
            // echo the mask, and pidSet must echo the values with the same JSON text, so the board
            // confirms exactly what it stored.
            if (result.optInt("schema") != 1 || !profile.equals(result.optString("profile"))) {
                throw new IOException("PID yanıtı eşleşmiyor.");
            }
            if ((type.equals("pidGet") || type.equals("pidSet") || type.equals("pidReload")
                    || type.equals("pidSense")) && result.optInt("mask", -1) != mask) {
                throw new IOException("PID switch profili eşleşmiyor.");
            }
            if (type.equals("pidSet") && !result.getJSONArray("values").toString()
                    .equals(command.getJSONArray("values").toString())) {
                throw new IOException("PID değerleri doğrulanamadı.");
            }
            return result;
        }
        // Needs serviceCalibration equal to 1 in INFO; a measurement also needs the battery flag
        // set to true in the command.
        if (type.equals("serviceGet") || type.equals("serviceMeasure")) {
            if (info.optInt("serviceCalibration") != 1) {
                throw new IOException("Bu karttaki servis ilk dört-ON ölçümünü yalnız USB üzerinden destekliyor. PC ile ölç veya burada tam 16-konum kalibrasyonunu tamamla. Telefonda tek ölçüm için servis 0.11 gerekir.");
            }
            if (type.equals("serviceMeasure") && !command.optBoolean("battery")) {
                throw new IOException("Ölçüm için pil beslemesini onayla.");
            }
            return command(password, type.equals("serviceGet") ? "SERVICEGET" : "SERVICEMEASURE");
        }
        if (type.startsWith("calibration")) {
            // The battery confirmation is checked before the board flag, and only for
            // calibrationBegin.
            if (type.equals("calibrationBegin") && !command.optBoolean("battery")) {
                throw new IOException("Kalibrasyon için pil beslemesini onayla.");
            }
            if (info.optInt("switchCalibration") != 1) {
                throw new IOException("Kalibrasyon için bu projeyi güncel CodeRon ile yeniden derleyip karta yükle.");
            }
            String opcode;
            switch (type) {
                case "calibrationGet":
                    opcode = "CALGET";
                    break;
                case "calibrationBegin":
                    opcode = "CALBEGIN";
                    break;
                case "calibrationMeasure":
                    opcode = "CALMEASURE";
                    break;
                case "calibrationCommit":
                    opcode = "CALCOMMIT";
                    break;
                case "calibrationCancel":
                    opcode = "CALCANCEL";
                    break;
                case "calibrationStatus":
                    opcode = "CALSTATUS";
                    break;
                default:
                    throw new IOException("Kalibrasyon işlemi geçersiz.");
            }
            JSONObject result;
            // Get and Begin need no session; the other steps need the 16-hex-digit session id, and
            // Measure also sends a mask from 0 to 15.
            if (opcode.equals("CALGET") || opcode.equals("CALBEGIN")) {
                result = command(password, opcode);
            } else {
                String session = command.getString("session");
                if (!session.matches("[a-fA-F0-9]{16}")) {
                    throw new IOException("Kalibrasyon oturumu geçersiz.");
                }
                if (opcode.equals("CALMEASURE")) {
                    result = command(password, opcode, session,
                            "" + number(command, "mask", 0, 15));
                } else {
                    result = command(password, opcode, session);
                }
            }
            // Every calibration reply must have schema 1 and 16 entries in both centers and
            // measured.
            if (result.optInt("schema") != 1 || result.getJSONArray("centers").length() != 16
                    || result.getJSONArray("measured").length() != 16) {
                throw new IOException("Kalibrasyon yanıtı geçersiz.");
            }
            return result;
        }
        if (type.equals("wifiStart")) {
            // Needs wifiUpload set to true in INFO.
            if (!info.optBoolean("wifiUpload")) {
                throw new IOException("Wi-Fi yükleme için kart servis yazılımını bir kez güncelleyin.");
            }
            return command(password, "WIFI");
        }
        if (type.equals("poll")) {
            // Nests the ADC reply under adcData in the fresh INFO, so one result carries both.
            return info.put("adcData", command(password, "ADC"));
        }
        if (type.equals("sequenceRead") || type.equals("sequenceWrite")) {
            int mask = command.getInt("mask");
            // Masks run from 0 to 14; 15 is rejected.
            if (mask < 0 || mask > 14) {
                throw new IOException("Dört ON servis için ayrıldı.");
            }
            String profile = LocalCompiler.hash(
                    command.getString("projectId").getBytes("UTF-8"));
            if (!profile.equals(info.optString("profile"))
                    || !info.optBoolean("sequenceEnabled")) {
                throw new IOException("Önce bu projeyi kodsuz taktik desteğiyle karta yükleyin.");
            }
            // Both reading and writing need a completed calibration reported by CALGET.
            JSONObject calibration = command(password, "CALGET");
            if (!calibration.optBoolean("calibrated")) {
                throw new IOException("Önce 16 konum switch kalibrasyonunu tamamla.");
            }
            JSONObject result;
            if (type.equals("sequenceRead")) {
                result = command(password, "SEQGET", profile, "" + mask);
            } else {
                JSONArray steps = command.getJSONArray("steps");
                if (steps.length() > 32) {
                    throw new IOException("En fazla 32 adım.");
                }
                // Each step becomes "left,right,ms;", with left and right from -255 to 255 and ms
                // from 1 to 60000; for example, two steps give "100,-100,500;0,0,1;", and zero
                // steps send an empty field.
                StringBuilder encoded = new StringBuilder();
                for (int index = 0; index < steps.length(); index++) {
                    JSONObject step = steps.getJSONObject(index);
                    encoded.append(number(step, "left", -255, 255)).append(',')
                            .append(number(step, "right", -255, 255)).append(',')
                            .append(number(step, "ms", 1, 60000)).append(';');
                }
                result = command(password, "SEQSET", profile, "" + mask,
                        command.getBoolean("finishStop") ? "1" : "0", encoded.toString());
            }
            // The reply must have schema 1 and echo the mask and the profile.
            if (result.optInt("schema") != 1 || result.optInt("mask", -1) != mask
                    || !profile.equals(result.optString("profile"))) {
                throw new IOException("Taktik yanıtı eşleşmiyor.");
            }
            return result;
        }
        if (!type.equals("upload")) {
            throw new IOException("Bu işlem Bluetooth servisinde desteklenmiyor.");
        }
        // The image must exist, fit within maxFirmware (a missing value counts as 0, so every
        // image is refused), and carry the same model the board reports.
        byte[] firmware = app.firmware;
        if (firmware == null) {
            throw new IOException("Önce kodu derleyin veya uygulama .bin dosyası seçin.");
        }
        if (firmware.length > info.optInt("maxFirmware", 0)) {
            throw new IOException("Bu kartın OTA alanı küçük. CodeRon 1.13 servis paketini Minimal SPIFFS (1.9MB APP with OTA) düzeniyle bir kez USB üzerinden yükleyin.");
        }
        if (app.firmwareModel.isEmpty() || !app.firmwareModel.equals(info.optString("model"))) {
            throw new IOException("Yazılımın servis/kart modeli doğrulanamadı. Doğru kartın OTA profiliyle yeniden derle.");
        }
        Callable<Void> guard = null;
        if (command.has("remoteNonce")) {
            // Removing the nonce means each one is used once; the guard runs before any data is
            // sent, and its exception ends the upload.
            guard = app.remoteGuards.remove(command.getString("remoteNonce"));
            if (guard == null) {
                throw new IOException("Uzak yukleme izni gecersiz.");
            }
            guard.call();
        }
        // The sending flag and the keep-screen-on flag last for the whole transfer and are cleared
        // in finally on success or failure.
        app.sending = true;
        app.runOnUiThread(() -> app.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        try {
            long lastRemoteTelemetry = System.nanoTime();
            StringBuilder md5 = new StringBuilder();
            // Lowercase two-digit hex of each digest byte, sent with the image length in BEGIN.
            for (byte value : MessageDigest.getInstance("MD5").digest(firmware)) {
                md5.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            command(password, "BEGIN", "" + firmware.length, md5.toString());
            // Boards that announce a binary block size get raw blocks; others get hex DATA lines.
            int fastBlock = Math.min(4096, info.optInt("binaryBlock", 0));
            int position = 0, reported = -1;
            while (position < firmware.length) {
                int length = Math.min(fastBlock > 0 ? fastBlock : 128,
                        firmware.length - position);
                JSONObject ack;
                if (fastBlock > 0) {
                    int start = position;
                    // The header and raw bytes bypass command; the password was already checked by
                    // the BEGIN command, and start is a copy the lambda can capture.
                    ack = timed(15, () -> {
                        output.write(("BLOCK\t" + password + '\t' + start + '\t'
                                + length + '\n').getBytes("UTF-8"));
                        output.write(firmware, start, length);
                        output.flush();
                        JSONObject response = response();
                        if (response.has("error")) {
                            throw new IOException(response.getString("error"));
                        }
                        return response;
                    });
                } else {
                    // Two characters per byte, high nibble first, so byte 0xA5 becomes "a5" and a
                    // 128-byte chunk becomes 256 characters.
                    char[] hex = "0123456789abcdef".toCharArray();
                    char[] encoded = new char[length * 2];
                    for (int index = 0; index < length; index++) {
                        int value = firmware[position + index] & 0xff;
                        encoded[index * 2] = hex[value >> 4];
                        encoded[index * 2 + 1] = hex[value & 15];
                    }
                    ack = command(password, "DATA", "" + position, new String(encoded));
                }
                position += length;
                // The board's received count must equal the new position, which catches lost or
                // repeated chunks.
                if (ack.optInt("received", -1) != position) {
                    throw new IOException("Aktarım sırası eşleşmiyor.");
                }
                // For remote uploads, an ADC sample is taken at most once every 3 seconds and
                // forwarded, and the clock resets either way. It bypasses command, so a board's
                // error reply is skipped and keeps the link; only a sample that times out drops
                // the link, after which the next block fails.
                if (command.has("remoteNonce")
                        && System.nanoTime() - lastRemoteTelemetry >= 3_000_000_000L) {
                    try {
                        JSONObject live = timed(12, () -> {
                            output.write(("ADC\t" + password + '\n').getBytes("UTF-8"));
                            output.flush();
                            return response();
                        });
                        if (!live.has("error") && app.coderonAccount != null) {
                            app.coderonAccount.remoteService().androidHost
                                    .uploadSample(info, live);
                        }
                    } catch (Exception ignored) {
                    }
                    lastRemoteTelemetry = System.nanoTime();
                }
                // Integer percent, emitted only when it changes; for example 4096 of 10000 bytes
                // gives 40.
                int percent = position * 100 / firmware.length;
                if (percent != reported) {
                    reported = percent;
                    app.emit("uploadProgress", "" + percent);
                    if (command.has("remoteNonce") && app.coderonAccount != null) {
                        app.coderonAccount.remoteService().androidHost
                                .uploadProgress(percent);
                    }
                }
            }
            JSONObject end = command(password, "END");
            // Only an END reply with verified true succeeds, after which the link is dropped so
            // the next request reconnects.
            if (!end.optBoolean("verified")) {
                throw new IOException("Kart yazılımı doğrulamadı.");
            }
            disconnect();
            return end;
        } finally {
            app.sending = false;
            app.runOnUiThread(() -> app.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    /**
     * Accepts only a JSON number that is finite, whole and within the inclusive range, returning
     * it as an int; 3.0 gives 3, while 2.5 or the string "3" fail.
     */
    static int number(JSONObject command, String name, int minimum, int maximum)
            throws Exception {
        Object value = command.get(name);
        if (!(value instanceof Number)) {
            throw new IOException("Adım değeri sayı olmalı.");
        }
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number)
                || number < minimum || number > maximum) {
            throw new IOException("Adım aralık dışında.");
        }
        return (int) number;
    }

    /**
     * Drops the link, unregisters the receiver if it was registered, and stops the timer, so later
     * scans and timed calls cannot schedule work.
     */
    void close() {
        disconnect();
        if (registered) {
            app.unregisterReceiver(receiver);
            registered = false;
        }
        timer.shutdownNow();
    }
}
