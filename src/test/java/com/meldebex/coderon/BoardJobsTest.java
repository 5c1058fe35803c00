/*
 * Robolectric tests that drive the app's "request" bridge against a BoardStandIn offered over
 * Bluetooth or Wi-Fi. They cover scanning and connecting, polling, service and calibration, motion
 * sequences, PID, tactic tuning, firmware upload, and picking, saving and receiving files. Each
 * test gets a fresh AppHost and board from start, and stop closes the board. Requests go through
 * call. AppHost.data unwraps a successful reply, and error asserts a failing one. Payloads are
 * built by appending fields and a closing brace to the BT or WIFI prefix.
 */
package com.meldebex.coderon;

import static com.meldebex.coderon.AppHost.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import board.BoardStandIn;
import host.WebViewStandIn;

@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {
    /**
     * Shared identity of the board under test; BoardStandIn is built with ID and PROJECT, so
     * connects and project-scoped calls using these constants match it.
     */
    static final String ID = "A1B2C3D4E5F6", MAC = "00:11:22:33:44:55", PROJECT = "sumo-1";
    /**
     * Both are JSON objects left open on purpose: BT + "}" is a complete payload, and BT +
     * ",\"mask\":3}" adds one field before closing.
     */
    static final String BT = "{\"deviceId\":\"" + ID + "\",\"transport\":\"bluetooth\"", WIFI = "{\"deviceId\":\"" + ID + "\",\"transport\":\"wifi\"";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    AppHost host;
    BoardStandIn board;
    /**
     * Counter for bridge calls made directly rather than through call; it is pre-incremented so
     * each reply is read back under the id its own request used.
     */
    int id;

    @Before
    public void start() throws Exception {
        host = AppHost.start(null);
        board = new BoardStandIn(ID, "NEXTRON", PROJECT);
    }

    @After
    public void stop() { board.close(); }

    /**
     * Every request goes through the "request" channel of AppHost.call, and the full reply object
     * comes back, whether success or error.
     */
    JSONObject call(String action, String payload) throws Exception {
        return host.call("request", action, payload);
    }

    /**
     * Fails with the whole reply as the message when "error" is missing or null, then returns the
     * text so callers can check how it starts.
     */
    static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.isNull("error"));
        return reply.getString("error");
    }

    /**
     * Offers the board, then connects with the matching ID and the board's current model; tests
     * that change board.model beforehand connect as that model. Wrapping in data makes a failed
     * connect fail the test at once.
     */
    void bluetooth() throws Exception {
        board.offerBluetooth(host.activity, MAC);
        data(call("btConnect", "{\"address\":\"" + MAC + "\",\"deviceId\":\"" + ID + "\",\"model\":\"" + board.model + "\"}"));
    }

    /**
     * Files live in the TemporaryFolder, so the rule removes them after each test.
     */
    File file(String name, byte[] content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** The page picks a file and the system's picker returns it. */
    JSONObject pick(String type, File file) throws Exception {
        // Starts a pick with a fresh id, then answers it as the system would by delivering
        // RESULT_OK with request code 81 and the file's URI, and returns the reply filed under
        // that id.
        host.bridge.pick(++id, type);
        host.activity.onActivityResult(81, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return host.reply(id);
    }

    /**
     * Builds a 70,000-byte image whose first byte is 0xe9, the same first byte Esp32ImageTest
     * requires of created images, with the ASCII marker copied in at offset 300; the marker is
     * what the pick and upload checks below accept or refuse.
     */
    static byte[] firmware(String marker) {
        byte[] image = new byte[70_000];
        // Fills a non-constant pattern: byte i is the low 8 bits of i * 31, e.g. i = 9 gives 279,
        // stored as 0x17.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        image[0] = (byte) 0xe9;
        byte[] text = marker.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, image, 300, text.length);
        return image;
    }

    @Test
    public void bluetoothScanConnectAndPoll() throws Exception {
        board.offerBluetooth(host.activity, MAC);
        // Scanning returns an array under "data"; the first entry must carry the offered address
        // and report it as paired.
        JSONObject found = call("btScan", "{}").getJSONArray("data").getJSONObject(0);
        assertEquals(MAC, found.getString("address"));
        assertTrue(found.getBoolean("paired"));
        JSONObject info = data(call("btConnect", "{\"address\":\"" + MAC + "\",\"deviceId\":\"" + ID + "\",\"model\":\"NEXTRON\"}"));
        assertEquals("bluetooth", info.getString("transport"));
        // A successful Bluetooth connect leaves the activity holding the board password for this
        // ID.
        assertEquals("Nextron2026", host.activity.stored(ID));
        // Polling over Bluetooth returns adcData that includes a mask field.
        assertTrue(data(call("poll", BT + "}")).getJSONObject("adcData").has("mask"));
    }

    @Test
    public void bluetoothServiceCalibrationAndSequences() throws Exception {
        bluetooth();
        data(call("serviceGet", BT + "}"));
        data(call("wifiStart", BT + "}"));
        // calibrationBegin hands out a session string that the Measure and Commit calls must quote
        // back.
        String session = data(call("calibrationBegin", BT + ",\"battery\":true}")).getString("session");
        data(call("calibrationMeasure", BT + ",\"session\":\"" + session + "\",\"mask\":3}"));
        data(call("calibrationCommit", BT + ",\"session\":\"" + session + "\"}"));
        // The same projectId and mask 2 are reused for the write and the read, so the read targets
        // the slot just written.
        String steps = ",\"projectId\":\"" + PROJECT + "\",\"mask\":2";
        data(call("sequenceWrite", BT + steps + ",\"finishStop\":true,\"steps\":[{\"left\":100,\"right\":-100,\"ms\":500}]}"));
        // Reading back right = -100 shows the step made the round trip with its sign.
        assertEquals(-100, data(call("sequenceRead", BT + steps + "}")).getJSONArray("steps").getJSONObject(0).getInt("right"));
        // The same read under another projectId is refused, so sequences are tied to the project
        // the board holds.
        assertTrue(error(call("sequenceRead", BT + ",\"projectId\":\"other\",\"mask\":2}")).startsWith("Önce bu projeyi"));
        // Mask 15, with all four low bits set, is refused, where mask 2 with one bit was accepted.
        assertTrue(error(call("sequenceRead", BT + ",\"projectId\":\"" + PROJECT + "\",\"mask\":15}")).startsWith("Dört ON"));
    }

    @Test
    public void speedronPidOverBluetooth() throws Exception {
        // The model must change before bluetooth(), because that helper sends board.model in the
        // connect payload.
        board.model = "SPEEDRON";
        bluetooth();
        String pid = BT + ",\"projectId\":\"" + PROJECT + "\",\"mask\":4";
        // Saving echoes the eight values back in the same order.
        assertEquals("[30000,10,50000,100,220,40,8,1]", data(call("pidSet", pid + ",\"mode\":\"save\",\"values\":[30000,10,50000,100,220,40,8,1]}")).getJSONArray("values").toString());
        assertEquals("[30000,10,50000,100,220,40,8,1]", data(call("pidGet", pid + "}")).getJSONArray("values").toString());
        data(call("pidCalBegin", pid + "}"));
        // After pidCalBegin, a save whose fourth value is 230 is refused, where the same list with
        // 100 there was accepted before.
        assertTrue(error(call("pidSet", pid + ",\"mode\":\"save\",\"values\":[30000,10,50000,230,220,40,8,1]}")).startsWith("Temel hız"));
    }

    @Test
    public void wifiProtocolServesMarkedBoards() throws Exception {
        board.offerWifi(host.activity);
        // With the protocol port answering, connect reports transport "wifi".
        assertEquals("wifi", data(call("connect", WIFI + ",\"password\":\"Nextron2026\"}")).getString("transport"));
        // The "wifiProtocol" preferences record true for this ID once the protocol connection
        // succeeded.
        assertTrue(host.activity.getSharedPreferences("wifiProtocol", Context.MODE_PRIVATE).getBoolean(ID, false));
        assertTrue(data(call("poll", WIFI + "}")).has("adcData"));
        String tune = WIFI + ",\"mask\":1";
        // Mask 1 selects the tuning slot, and the write and the read use the same mask.
        data(call("tuneWrite", tune + ",\"values\":{\"speed\":180,\"turnSpeed\":90,\"turnMs\":250,\"lineThreshold\":2100,\"opponentThreshold\":1700}}"));
        assertEquals(180, data(call("tuneRead", tune + "}")).getInt("speed"));
        data(call("settings", WIFI + ",\"name\":\"Sumo\",\"newPassword\":\"yeni-sifre-1\"}"));
        // Changing the password through settings also replaces the password stored for the ID.
        assertEquals("yeni-sifre-1", host.activity.stored(ID));
        assertTrue(data(call("wifiCheck", WIFI + "}")).has("profile"));
        data(call("forget", WIFI + "}"));
        // forget clears both the protocol flag and the stored password for the ID.
        assertFalse(host.activity.getSharedPreferences("wifiProtocol", Context.MODE_PRIVATE).contains(ID));
        assertEquals("", host.activity.stored(ID));
    }

    @Test
    public void wifiFallsBackToThePanelWhenTheProtocolPortRefuses() throws Exception {
        // With the protocol port refusing, connect has to fall back to the board's panel; the
        // asserts below show a reply with an id, no token, and no protocol flag saved.
        board.protocolOff();
        board.offerWifi(host.activity);
        JSONObject info = data(call("connect", WIFI + ",\"password\":\"Nextron2026\"}"));
        assertEquals(ID, info.getString("id"));
        assertFalse(info.has("token"));
        assertFalse(host.activity.getSharedPreferences("wifiProtocol", Context.MODE_PRIVATE).contains(ID));
        assertTrue(data(call("wifiCheck", WIFI + "}")).has("profile"));
        assertTrue(data(call("poll", WIFI + "}")).getJSONObject("adcData").has("adc"));
        String steps = WIFI + ",\"projectId\":\"" + PROJECT + "\",\"mask\":0";
        // Over the panel, mask 0 and a 60,000 ms step at full 255 speed are accepted and read back
        // unchanged.
        data(call("sequenceWrite", steps + ",\"finishStop\":false,\"steps\":[{\"left\":255,\"right\":255,\"ms\":60000}]}"));
        assertEquals(60000, data(call("sequenceRead", steps + "}")).getJSONArray("steps").getJSONObject(0).getInt("ms"));
        String tune = WIFI + ",\"mask\":14";
        // Mask 14 with values at the edges (threshold 4095 and 0, turnMs 5000) is accepted over
        // the panel.
        data(call("tuneWrite", tune + ",\"values\":{\"speed\":10,\"turnSpeed\":20,\"turnMs\":5000,\"lineThreshold\":4095,\"opponentThreshold\":0}}"));
        assertEquals(5000, data(call("tuneRead", tune + "}")).getInt("turnMs"));
        // Over the panel, settings answers with a plain message string in "data" rather than an
        // object.
        assertEquals("Ayarlar kaydedildi.", call("settings", WIFI + ",\"name\":\"Sumo_2\",\"newPassword\":\"panel-sifre-9\"}").getString("data"));
        assertEquals("panel-sifre-9", host.activity.stored(ID));
        // Mask 15 is refused for tuning, while 14 worked above; PID calls are refused over the
        // panel altogether.
        assertTrue(error(call("tuneRead", WIFI + ",\"mask\":15}")).startsWith("Taktik seçimi"));
        assertTrue(error(call("pidGet", WIFI + "}")).startsWith("PID için"));
        // Once the board reports no tactic support, the same mask-14 read that worked above is
        // refused.
        board.tactics = false;
        assertTrue(error(call("tuneRead", tune + "}")).startsWith("Kartta taktik ayar desteği yok"));
    }

    @Test
    public void pickedFirmwareUploadsOverThePanelAndBluetooth() throws Exception {
        byte[] image = firmware("CODERON_SERVICE_NEXTRON_121");
        // Type "other" accepts a marked image, and the reply reports its size of 70,000 bytes.
        JSONObject picked = data(pick("other", file("sumo.ino.bin", image)));
        assertEquals(70_000, picked.getInt("size"));
        board.protocolOff();
        board.offerWifi(host.activity);
        data(call("connect", WIFI + ",\"password\":\"Nextron2026\"}"));
        // A panel upload answers with a message string, and the board must then hold exactly the
        // picked bytes, with the last uploadProgress call being "100".
        assertTrue(call("upload", WIFI + "}").getString("data").startsWith("Güncelleme tamam"));
        assertArrayEquals(image, board.firmware);
        assertEquals("100", AppHost.lastCall("uploadProgress"));
        bluetooth();
        // Repeats the Bluetooth upload with binaryBlock 4096 and then 0. firmware is reset to null
        // each round, so the equality check proves that round's upload wrote it.
        for (int block : new int[] {4096, 0}) {
            board.firmware = null;
            board.binaryBlock = block;
            assertTrue(data(call("upload", BT + "}")).getBoolean("verified"));
            assertArrayEquals(image, board.firmware);
        }
        // After the uploads, the activity must no longer be marked as sending.
        assertFalse(host.activity.sending);
    }

    @Test
    public void firmwareAndBoardsAreRefusedWhenTheyDoNotMatch() throws Exception {
        // A file without the marker is refused as soon as it is picked.
        assertTrue(error(pick("other", file("plain.bin", firmware("NO_MARKER")))).startsWith("CodeRon OTA servis işareti"));
        // A SPEEDRON-marked image passes the pick but is refused at upload to this NEXTRON board,
        // so the model check happens at upload time.
        data(pick("other", file("speed.bin", firmware("CODERON_SERVICE_SPEEDRON_121"))));
        board.offerBluetooth(host.activity, MAC);
        // A connect naming another device ID is refused, and the correct one then succeeds on the
        // same offered board.
        assertTrue(error(call("btConnect", "{\"address\":\"" + MAC + "\",\"deviceId\":\"FFFFFFFFFFFF\",\"model\":\"NEXTRON\"}")).startsWith("Kart kimliği"));
        data(call("btConnect", "{\"address\":\"" + MAC + "\",\"deviceId\":\"" + ID + "\",\"model\":\"NEXTRON\"}"));
        assertTrue(error(call("upload", BT + "}")).startsWith("Yazılımın servis/kart modeli"));
        board.protocolOff();
        board.offerWifi(host.activity);
        // A wrong Wi-Fi password is refused.
        assertTrue(error(call("connect", WIFI + ",\"password\":\"yanlis-sifre\"}")).startsWith("Şifre yanlış"));
        // A wifiCheck for another device ID is refused even with the right password.
        assertTrue(error(call("wifiCheck", "{\"deviceId\":\"FFFFFFFFFFFF\",\"transport\":\"wifi\",\"password\":\"Nextron2026\"}")).startsWith("Farklı robota"));
    }

    @Test
    public void filesOpenSaveAndArriveFromOtherApps() throws Exception {
        // Picking a "project" file returns its text unchanged as the reply data.
        assertEquals("{\"name\":\"Sumo\"}", pick("project", file("sumo.ron", "{\"name\":\"Sumo\"}".getBytes(StandardCharsets.UTF_8))).getString("data"));
        File photo = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 2400 x 1000 PNG goes in, and the reply must be a JPEG data URL, so picked photos
            // are re-encoded.
            Bitmap.createBitmap(2400, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.bridge.pick(++id, "photo");
        host.activity.onActivityResult(81, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(host.reply(id).getString("data").startsWith("data:image/jpeg;base64,"));
        File saved = new File(folder.getRoot(), "saved.ron");
        // Save runs in two steps: the bridge request first, then the activity result with request
        // code 82 and the chosen URI; only after that does the reply for the id report success.
        host.bridge.saveFile(++id, "saved.ron", "{\"name\":\"Kayit\"}");
        AppHost.idle();
        host.activity.onActivityResult(82, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("Dosya kaydedildi.", host.reply(id).getString("data"));
        // Waits up to 10 seconds for an empty task on the activity's worker, then requires exactly
        // one nativeReply for the save id, so the save is answered once and not again later.
        host.activity.worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
        String reply = "nativeReply({\"id\":" + id + ",";
        assertEquals(1, WebViewStandIn.CALLS.stream().filter(call -> call.startsWith(reply)).count());
        assertEquals("{\"name\":\"Kayit\"}", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Opening a .ron file from another app with ACTION_VIEW must reach the page as
        // openExternalRon, with the file text as a quoted JSON string.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("shared.ron", "{\"x\":1}".getBytes(StandardCharsets.UTF_8)))));
        AppHost.until("openExternalRon", () -> AppHost.lastCall("openExternalRon") != null);
        assertEquals(JSONObject.quote("{\"x\":1}"), AppHost.lastCall("openExternalRon"));
        // Any other file sent the same way produces a toast instead of opening.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("notes.txt", new byte[1]))));
        AppHost.until("a toast", () -> AppHost.lastCall("toast") != null);
        assertEquals(JSONObject.quote("Bir .ron proje dosyası seçin."), AppHost.lastCall("toast"));
    }
}
