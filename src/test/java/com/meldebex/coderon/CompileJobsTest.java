/*
 * Runs compile, stage, cancel and upload jobs end to end through the compiler and request bridges
 * on a fresh AppHost for each test. A compiled tactics project is staged by its sha256 and then
 * uploaded over Bluetooth to a BoardStandIn, which must hold the compiler's binary and the new
 * project's hash. Other tests cover free and legacy runtimes, refusals, diagnostics, and
 * cancelling a compile held mid-run.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import board.BoardStandIn;
import host.WebViewStandIn;

@RunWith(RobolectricTestRunner.class)
public class CompileJobsTest {
    /**
     * Defines all four functions robotSetup, robotCanRun, robotSafety and robotLoop; CompilerTest
     * shows a tactics project missing some of them failing.
     */
    static final String TACTICS = "void robotSetup() { nextronMotorInvert(false, true); }\nbool robotCanRun() { return nextronSwitch(0); }\n"
            + "bool robotSafety() { return true; }\nvoid robotLoop() { nextronDrive(120, 120); }\n";
    AppHost host;
    int id;

    @Before
    public void start() throws Exception { host = AppHost.start(null); }

    /**
     * Sends one compiler action under a fresh id and waits for its reply with the 120_000 limit
     * that compiles need.
     */
    JSONObject compiler(String action, JSONObject payload) throws Exception {
        host.bridge.compiler(++id, action, payload.toString());
        return host.reply(id, 120_000);
    }

    static JSONObject project(String runtime, String source) throws Exception {
        return new JSONObject().put("name", "Sumo Bot").put("runtime", runtime).put("model", "NEXTRON").put("projectId", "sumo-1").put("source", source);
    }

    @Test
    public void compiledTacticsStageAndUploadToTheBoard() throws Exception {
        // Deletes the compiler directory first, so this compile has to set it up again and emits
        // the first buildUpdate message asserted below.
        OfflineCompiler.remove(new java.io.File(host.activity.getFilesDir(), "compiler"));
        JSONObject report = compiler("compile", project("tactics", TACTICS)).getJSONObject("data");
        // The build log is the assertion message, so a failed build shows its output.
        assertEquals(report.getString("log"), "success", report.getString("status"));
        assertTrue(WebViewStandIn.CALLS.stream().anyMatch(call -> call.startsWith("buildUpdate({\"message\":\"Dahili derleyici hazırlanıyor")));
        assertTrue(WebViewStandIn.CALLS.stream().anyMatch(call -> call.startsWith("buildUpdate({\"message\":\"Dosya 2")));
        JSONObject staged = compiler("stage", new JSONObject().put("sha256", report.getString("sha256"))).getJSONObject("data");
        // The staged name comes from the project name with the space replaced: "Sumo Bot" becomes
        // "Sumo_Bot.ino.bin".
        assertEquals("Sumo_Bot.ino.bin", staged.getString("name"));
        assertEquals(report.getInt("size"), staged.getInt("size"));
        // The board starts with a different project, so the profile check after upload proves the
        // upload replaced it.
        try (BoardStandIn board = new BoardStandIn("A1B2C3D4E5F6", "NEXTRON", "old-project")) {
            board.offerBluetooth(host.activity, "00:11:22:33:44:55");
            host.bridge.request(++id, "btConnect", "{\"address\":\"00:11:22:33:44:55\",\"deviceId\":\"A1B2C3D4E5F6\",\"model\":\"NEXTRON\"}");
            host.reply(id);
            host.bridge.request(++id, "upload", "{\"deviceId\":\"A1B2C3D4E5F6\",\"transport\":\"bluetooth\"}");
            assertTrue(host.reply(id, 120_000).getJSONObject("data").getBoolean("verified"));
            // The board must end with exactly the bytes the compiler produced, and its profile
            // must become HostProofs.hash of the new projectId.
            assertArrayEquals(host.activity.compiler.binary, board.firmware);
            assertEquals(HostProofs.hash("sumo-1"), board.profile);
        }
    }

    @Test
    public void freeAndLegacyBuildsAndTheirRules() throws Exception {
        assertEquals("success", compiler("compile", project("free", "void setup() {}\nvoid loop() { blink(); }\nvoid blink() { nextronLed(0, 0, 255); }\n"))
                .getJSONObject("data").getString("status"));
        JSONObject legacy = compiler("compile", project("legacy", "#include <Arduino.h>\nvoid setup() { pinMode(2, OUTPUT); }\nvoid loop() { digitalWrite(2, millis() / 500 % 2); }\n")).getJSONObject("data");
        assertEquals("success", legacy.getString("status"));
        // A legacy build compiles but cannot be staged for wireless upload.
        assertTrue(compiler("stage", new JSONObject().put("sha256", legacy.getString("sha256"))).getString("error").startsWith("Kablosuz yükleme için"));
        // An unknown sha256 (64 zero hex digits) finds no build to stage.
        assertEquals("Derleme dosyası yok; yeniden derle.", compiler("stage", new JSONObject().put("sha256", "00".repeat(32))).getString("error"));
        // Whitespace-only source is refused with an error before any compile, not returned as a
        // failed report.
        assertEquals("Kod boyutu geçersiz.", compiler("compile", project("free", "  \n")).getString("error"));
        JSONObject failed = compiler("compile", project("free", "void setup() {}\nvoid loop() {\n  nextronDrive(1, 1)\n}\n")).getJSONObject("data");
        assertEquals("failed", failed.getString("status"));
        assertEquals(3, failed.getJSONArray("diagnostics").getJSONObject(0).getInt("line"));
    }

    @Test
    public void cancelStopsARunningCompile() throws Exception {
        // holdCompiler keeps the compile from finishing; release runs in the finally block so a
        // failing assertion cannot leave the compiler held for later tests.
        Runnable release = host.holdCompiler();
        try {
            host.bridge.compiler(++id, "compile", project("tactics", TACTICS).toString());
            int compile = id;
            // Waits for the first file step so cancel arrives while the compile is actually
            // running.
            AppHost.until("the first compile step", () -> WebViewStandIn.CALLS.stream().anyMatch(call -> call.startsWith("buildUpdate({\"message\":\"Dosya 1")));
            host.bridge.compiler(++id, "cancel", "{}");
            assertEquals("İptal istendi.", host.reply(id).getString("data"));
            // Cancel answers at once under its own id, and the held compile then ends with an
            // error under its original id.
            assertEquals("Derleme iptal edildi.", host.reply(compile, 120_000).getString("error"));
        } finally {
            release.run();
        }
    }
}
