/*
 * Stand-in for a NEXTRON or SPEEDRON robot board, a device no machine here has. It keeps its own
 * state (identity, password and token, running project profile, tactic sequences and tuning per
 * switch mask, PID values, switch calibration, received firmware) and answers from it: the HTTP
 * panel with Basic auth and X-Nextron-Token, and the tab-separated line protocol, both over TCP on
 * a loopback address (port RobotWifi.PORT) and over Robolectric's Bluetooth sockets. An upload is
 * checked against its announced size, MD5 and offsets; a verified image becomes the running
 * program, whose project hash becomes the board's profile.
 */
package board;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class BoardStandIn implements Closeable {
    /** Boards reachable over Bluetooth, by address, for the Bluetooth stand-in. */
    static final Map<String, BoardStandIn> BLUETOOTH = new ConcurrentHashMap<>();
    public static final int PROTOCOL_PORT = 3333;

    public final String id;
    public String model, name, password = "Nextron2026", profile, token = UUID.randomUUID().toString().replace("-", "");
    public boolean tactics = true, protocol = true, sequenceEnabled = true, serviceCalibration = true, switchCalibration = true, wifiUpload = true;
    public int maxFirmware = 1310720, binaryBlock = 4096;
    public byte[] firmware;
    public String bluetoothAddress;
    final Map<Integer, JSONObject> sequences = new HashMap<>(), tunes = new HashMap<>(), pid = new HashMap<>();
    final int[] centers = new int[16], measured = new int[16];
    boolean calibrated = true;
    String calibrationSession, pidCalibration = "idle";
    JSONObject pidConfig = new JSONObject();
    long uploadSize;
    String uploadMd5;
    ByteArrayOutputStream upload;
    final Random random = new Random();
    final HttpServer panel;
    ServerSocket listener;
    public final String host;

    public BoardStandIn(String id, String model, String projectId) throws Exception {
        this.id = id;
        this.model = model;
        name = model + "-" + id.substring(8);
        profile = sha256(projectId);
        for (int mask = 0; mask < 16; mask++) centers[mask] = mask * 273;
        // A loopback address of its own, so several boards, tests and consoles don't collide.
        host = "127.0." + (1 + random.nextInt(250)) + "." + (1 + random.nextInt(250));
        panel = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
        panel.createContext("/", this::panel);
        panel.start();
        if (protocol) startProtocol();
    }

    static String sha256(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    /** The value for the app's "boardAddress" setting: this board's panel. */
    public String address() {
        return host + ":" + panel.getAddress().getPort();
    }

    void startProtocol() throws Exception {
        listener = new ServerSocket(PROTOCOL_PORT, 8, InetAddress.getByName(host));
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    Thread serving = new Thread(() -> {
                        try (Socket peer = client) { serve(peer.getInputStream(), peer.getOutputStream(), () -> !peer.isClosed()); }
                        catch (Exception ignored) { }
                    });
                    serving.setDaemon(true);
                    serving.start();
                } catch (Exception closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops answering the line protocol over TCP, like a board running only the panel. */
    public void protocolOff() throws Exception {
        protocol = false;
        if (listener != null) listener.close();
    }

    @Override
    public void close() {
        panel.stop(0);
        try { if (listener != null) listener.close(); } catch (Exception ignored) { }
        if (bluetoothAddress != null) BLUETOOTH.remove(bluetoothAddress);
    }

    // ---- The system offering the board to the phone ----

    /** Makes the board's access point the phone's Wi-Fi network and points the app's setting at it. */
    public void offerWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(4242);
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("boardAddress", address()).commit();
    }

    /** Pairs the board with the phone, with Bluetooth on and the nearby-devices permission granted. */
    public BluetoothDevice offerBluetooth(Context context, String address) {
        bluetoothAddress = address;
        BLUETOOTH.put(address, this);
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Serves one Bluetooth connection that the app opens to this board. */
    void serve(BluetoothSocket socket) {
        Thread serving = new Thread(() -> {
            try {
                long deadline = System.currentTimeMillis() + 40_000;
                while (!socket.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(2);
                InputStream in = shadowOf(socket).getOutputStreamSink();
                serve(new InputStream() {
                    public int read() throws java.io.IOException {
                        byte[] one = new byte[1];
                        return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
                    }

                    /** Reads what has arrived and wakes the app's writer, which waits for room in the pipe. */
                    public int read(byte[] buffer, int offset, int length) throws java.io.IOException {
                        while (in.available() == 0) {
                            if (!socket.isConnected()) return -1;
                            try { Thread.sleep(1); } catch (InterruptedException stop) { return -1; }
                        }
                        int count = in.read(buffer, offset, Math.min(length, in.available()));
                        synchronized (in) { in.notifyAll(); }
                        return count;
                    }
                }, shadowOf(socket).getInputStreamFeeder(), socket::isConnected);
            } catch (Exception ignored) {
            }
        });
        serving.setDaemon(true);
        serving.start();
    }

    // ---- The line protocol ----

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value; (value = in.read()) != '\n'; ) {
            if (value < 0) return null;
            if (value != '\r') line.write(value);
        }
        return line.toString("UTF-8");
    }

    void serve(InputStream in, OutputStream out, java.util.function.BooleanSupplier open) throws Exception {
        while (open.getAsBoolean()) {
            String line = readLine(in);
            if (line == null) return;
            JSONObject reply;
            try {
                reply = command(line.split("\t", -1), in);
            } catch (Exception error) {
                reply = new JSONObject().put("error", String.valueOf(error.getMessage()));
            }
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    public synchronized JSONObject info() throws Exception {
        return new JSONObject().put("id", id).put("protocol", 1).put("model", model).put("name", name).put("profile", profile)
                .put("sequenceEnabled", sequenceEnabled).put("pidEnabled", model.equals("SPEEDRON") ? 1 : 0)
                .put("serviceCalibration", serviceCalibration ? 1 : 0).put("switchCalibration", switchCalibration ? 1 : 0)
                .put("wifiUpload", wifiUpload).put("maxFirmware", maxFirmware).put("binaryBlock", binaryBlock);
    }

    /** The switch input and the line sensors, read now. */
    JSONObject adc() throws Exception {
        int mask = 3, adc = centers[mask] + random.nextInt(9) - 4;
        return new JSONObject().put("adc", Math.max(0, adc)).put("min", 0).put("max", 4095).put("mask", mask);
    }

    JSONObject calibration() throws Exception {
        return new JSONObject().put("schema", 1).put("calibrated", calibrated).put("centers", new JSONArray(centers))
                .put("measured", new JSONArray(measured)).put("session", calibrationSession == null ? JSONObject.NULL : calibrationSession);
    }

    static int mask(String value, int max) throws Exception {
        int mask = Integer.parseInt(value);
        if (mask < 0 || mask > max) throw new Exception("Maske geçersiz.");
        return mask;
    }

    JSONObject sequence(int mask) throws Exception {
        JSONObject stored = sequences.getOrDefault(mask, new JSONObject().put("steps", new JSONArray()).put("finishStop", true));
        return new JSONObject(stored.toString()).put("schema", 1).put("mask", mask).put("profile", profile);
    }

    JSONObject storeSequence(int mask, boolean finishStop, String encoded) throws Exception {
        JSONArray steps = new JSONArray();
        for (String step : encoded.split(";")) {
            if (step.isEmpty()) continue;
            String[] values = step.split(",");
            steps.put(new JSONObject().put("left", Integer.parseInt(values[0])).put("right", Integer.parseInt(values[1]))
                    .put("ms", Integer.parseInt(values[2])));
        }
        if (steps.length() > 32) throw new Exception("En fazla 32 adım.");
        sequences.put(mask, new JSONObject().put("steps", steps).put("finishStop", finishStop));
        return sequence(mask);
    }

    JSONObject tune(int mask) throws Exception {
        JSONObject stored = tunes.getOrDefault(mask, new JSONObject().put("speed", 200).put("turnSpeed", 150).put("turnMs", 300)
                .put("lineThreshold", 2000).put("opponentThreshold", 1500));
        return new JSONObject(stored.toString()).put("schema", 1).put("mask", mask);
    }

    JSONObject pid(int mask) throws Exception {
        return new JSONObject().put("schema", 1).put("profile", profile).put("mask", mask)
                .put("values", pid.getOrDefault(mask, new JSONObject().put("values", new JSONArray("[25000,0,60000,120,200,0,10,1]"))).getJSONArray("values"));
    }

    synchronized JSONObject command(String[] parts, InputStream raw) throws Exception {
        if (parts.length < 2 || !parts[1].equals(password)) return new JSONObject().put("error", "Şifre yanlış.");
        String op = parts[0];
        if ((op.startsWith("SEQ") || op.startsWith("PID")) && !parts[2].equals(profile)) return new JSONObject().put("error", "Profil eşleşmiyor.");
        switch (op) {
            case "INFO": return info();
            case "ADC": return adc();
            case "WIFI": return new JSONObject().put("wifi", true).put("ssid", name).put("address", host);
            case "SERVICEGET": return new JSONObject().put("schema", 1).put("centers", new JSONArray(centers)).put("battery", 7.9);
            case "SERVICEMEASURE": return new JSONObject().put("schema", 1).put("measured", adc().getInt("adc"));
            case "CALGET": return calibration();
            case "CALBEGIN":
                calibrationSession = String.format("%016x", random.nextLong());
                java.util.Arrays.fill(measured, 0);
                return calibration();
            case "CALMEASURE": case "CALCOMMIT": case "CALCANCEL": case "CALSTATUS": {
                if (calibrationSession == null || !calibrationSession.equalsIgnoreCase(parts[2])) return new JSONObject().put("error", "Kalibrasyon oturumu yok.");
                if (op.equals("CALMEASURE")) measured[mask(parts[3], 15)] = adc().getInt("adc");
                if (op.equals("CALCOMMIT")) { System.arraycopy(measured, 0, centers, 0, 16); calibrated = true; }
                JSONObject reply = calibration();
                if (op.equals("CALCOMMIT") || op.equals("CALCANCEL")) { calibrationSession = null; reply.put("session", JSONObject.NULL); }
                return reply;
            }
            case "SEQGET": return sequence(mask(parts[3], 14));
            case "SEQSET": return storeSequence(mask(parts[3], 14), parts[4].equals("1"), parts[5]);
            case "TUNEGET": return tune(mask(parts[2], 14));
            case "TUNESET": {
                String[] values = parts[3].split(",");
                String[] names = {"speed", "turnSpeed", "turnMs", "lineThreshold", "opponentThreshold"};
                JSONObject stored = new JSONObject();
                for (int index = 0; index < names.length; index++) stored.put(names[index], Integer.parseInt(values[index]));
                tunes.put(mask(parts[2], 14), stored);
                return tune(mask(parts[2], 14));
            }
            case "SETTINGS":
                name = parts[2];
                if (!parts[3].isEmpty()) password = parts[3];
                return new JSONObject().put("saved", true).put("name", name);
            case "PIDGET": case "PIDRELOAD": return pid(mask(parts[3], 14));
            case "PIDSENSE": return pid(mask(parts[3], 14)).put("sensors", new JSONArray(new int[] {120, 340, 2900, 3100, 2800, 400, 150, 90}));
            case "PIDSET": {
                JSONArray values = new JSONArray("[" + parts[5] + "]");
                if (parts[4].equals("save") || parts[4].equals("ram")) pid.put(mask(parts[3], 14), new JSONObject().put("values", values));
                return pid(mask(parts[3], 14)).put("mode", parts[4]);
            }
            case "PIDCONFIG":
                pidConfig = new JSONObject().put("order", parts[3]);
                return new JSONObject().put("schema", 1).put("profile", profile).put("config", pidConfig);
            case "PIDCALBEGIN": case "PIDCALCOMMIT": case "PIDCALCANCEL":
                pidCalibration = op.equals("PIDCALBEGIN") ? "running" : op.equals("PIDCALCOMMIT") ? "saved" : "idle";
                return new JSONObject().put("schema", 1).put("profile", profile).put("state", pidCalibration);
            case "BEGIN": {
                long size = Long.parseLong(parts[2]);
                if (size < 1 || size > maxFirmware) return new JSONObject().put("error", "Görüntü OTA alanına sığmıyor.");
                uploadSize = size;
                uploadMd5 = parts[3];
                upload = new ByteArrayOutputStream();
                return new JSONObject().put("ready", true).put("received", 0);
            }
            case "DATA": case "BLOCK": {
                if (upload == null || Long.parseLong(parts[2]) != upload.size()) return new JSONObject().put("error", "Sıra dışı blok.");
                byte[] chunk;
                if (op.equals("BLOCK")) {
                    chunk = new byte[Integer.parseInt(parts[3])];
                    for (int at = 0; at < chunk.length; ) {
                        int count = raw.read(chunk, at, chunk.length - at);
                        if (count < 0) throw new Exception("Blok yarım kaldı.");
                        at += count;
                    }
                } else {
                    chunk = new byte[parts[3].length() / 2];
                    for (int index = 0; index < chunk.length; index++) chunk[index] = (byte) Integer.parseInt(parts[3].substring(2 * index, 2 * index + 2), 16);
                }
                if (upload.size() + chunk.length > uploadSize) return new JSONObject().put("error", "Görüntü boyutu aşıldı.");
                upload.write(chunk);
                return new JSONObject().put("received", upload.size());
            }
            case "END": {
                if (upload == null || upload.size() != uploadSize || !md5(upload.toByteArray()).equals(uploadMd5))
                    return new JSONObject().put("error", "Görüntü doğrulanamadı.");
                install(upload.toByteArray());
                upload = null;
                return new JSONObject().put("verified", true).put("size", firmware.length);
            }
            default: return new JSONObject().put("error", "Bilinmeyen komut.");
        }
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    /** A received image becomes the running program; its project hash, when it has one, the profile. */
    synchronized void install(byte[] image) {
        firmware = image;
        Matcher project = Pattern.compile("(?<![_0-9a-f])[0-9a-f]{64}(?![0-9a-f])").matcher(new String(image, StandardCharsets.ISO_8859_1));
        if (project.find()) profile = project.group();
    }

    // ---- The HTTP panel ----

    static Map<String, String> form(String text) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (text != null) for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].isEmpty()) continue;
            values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
        exchange.close();
    }

    void panel(HttpExchange exchange) throws java.io.IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)))) {
                    send(exchange, 401, "Yetkisiz");
                    return;
                }
                boolean post = exchange.getRequestMethod().equals("POST");
                if (post && !token.equals(exchange.getRequestHeaders().getFirst("X-Nextron-Token"))) {
                    send(exchange, 403, "Belirteç geçersiz");
                    return;
                }
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                Map<String, String> values = post ? form(new String(body, StandardCharsets.UTF_8)) : query;
                switch (exchange.getRequestURI().getPath()) {
                    case "/info": send(exchange, 200, info().put("token", token).put("runtime", 1).toString()); return;
                    case "/adc": send(exchange, 200, adc().toString()); return;
                    case "/sequence": {
                        if (!profile.equals(values.get("profile"))) { send(exchange, 409, "Profil eşleşmiyor"); return; }
                        int mask = mask(values.get("mask"), 14);
                        send(exchange, 200, (post ? storeSequence(mask, "1".equals(values.get("finishStop")), values.get("steps")) : sequence(mask)).toString());
                        return;
                    }
                    case "/tactics": {
                        if (!tactics) { send(exchange, 404, "Yok"); return; }
                        int mask = mask(values.get("mask"), 14);
                        if (post) tunes.put(mask, new JSONObject().put("speed", Integer.parseInt(values.get("speed")))
                                .put("turnSpeed", Integer.parseInt(values.get("turnSpeed"))).put("turnMs", Integer.parseInt(values.get("turnMs")))
                                .put("lineThreshold", Integer.parseInt(values.get("lineThreshold"))).put("opponentThreshold", Integer.parseInt(values.get("opponentThreshold"))));
                        send(exchange, 200, tune(mask).toString());
                        return;
                    }
                    case "/settings":
                        if (!post || !values.containsKey("name")) { send(exchange, 400, "Ad gerekli"); return; }
                        name = values.get("name");
                        if (!values.getOrDefault("password", "").isEmpty()) password = values.get("password");
                        send(exchange, 200, "Ayarlar kaydedildi.");
                        return;
                    case "/update": {
                        String text = new String(body, StandardCharsets.ISO_8859_1);
                        int start = text.indexOf("\r\n\r\n") + 4, end = text.lastIndexOf("\r\n--NextronForm921--");
                        String size = exchange.getRequestHeaders().getFirst("X-Firmware-Size");
                        if (!post || start < 4 || end < start || size == null || Integer.parseInt(size) != end - start || end - start > maxFirmware) {
                            send(exchange, 400, "Görüntü geçersiz");
                            return;
                        }
                        install(java.util.Arrays.copyOfRange(body, start, end));
                        send(exchange, 200, "Güncelleme tamam, kart yeniden başlıyor.");
                        return;
                    }
                    default: send(exchange, 404, "Yok");
                }
            }
        } catch (Exception error) {
            send(exchange, 400, String.valueOf(error.getMessage()));
        }
    }
}
