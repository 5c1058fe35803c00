/*
 * Exercises the offline toolchain directly, with no bridge in between. Before each test, the
 * compiler-data.zip asset is unpacked into a temporary folder, and an OfflineCompiler is built
 * over it with a native library directory and a work folder. Projects are prepared by
 * ProjectSource from a snapshot plus the four runtime headers, then compiled. The results are
 * packaged and received through CompiledPackage. Other tests check CodeRonNormalSender010 snapshot
 * rules and the prototypes SketchSource.prepare inserts.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import compiler.Toolchain;

@RunWith(RobolectricTestRunner.class)
public class CompilerTest {
    static final String FREE = "// Blinks while the start switch is on\nvoid setup() { nextronMotorInvert(false, true); }\n"
            + "void loop() { if (nextronSwitch(0)) blink(3); }\nvoid blink(int times) { for (int i = 0; i < times; i++) nextronLed(0, 0, 255 / (i + 1)); }\n";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    OfflineCompiler compiler;

    @Before
    public void toolchain() throws Exception {
        File data = folder.newFolder("compiler");
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("compiler-data.zip"))) {
            // Directory entries are only created; for files, the parent folders are made first,
            // since an entry can arrive before its directory.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                File target = new File(data, entry.getName());
                if (entry.isDirectory()) { target.mkdirs(); continue; }
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) { zip.transferTo(out); }
            }
        }
        // The three folders are the unpacked data, the native library directory that Toolchain
        // picks, and a fresh work folder.
        compiler = new OfflineCompiler(data, new File(Toolchain.nativeLibraryDir(folder.newFolder("native"))), folder.newFolder("work"));
    }

    /**
     * Loads the four runtime headers from the assets as UTF-8, keyed by file name, ready for
     * ProjectSource.prepare.
     */
    static Map<String, String> runtime() throws Exception {
        Map<String, String> files = new HashMap<>();
        for (String name : new String[] {"NextronRuntime.h", "NextronSequence.h", "NextronCalibration.h", "SpeedronPid.h"})
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("runtime/" + name)) {
                files.put(name, new String(in.readAllBytes(), "UTF-8"));
            }
        return files;
    }

    /**
     * Every field a snapshot carries; the tests below vary single fields of it to show which
     * values are refused.
     */
    static JSONObject snapshot(String runtime, String source) throws Exception {
        return new JSONObject().put("name", "Blink").put("entry", "Blink.ino").put("files", new JSONObject().put("Blink.ino", source))
                .put("product", "NEXTRON").put("boardProfile", "NEXTRON_OTA").put("runtime", runtime).put("linePid", false)
                .put("fqbn", "esp32:esp32:esp32:PartitionScheme=min_spiffs").put("runtimeId", "blink-7");
    }

    JSONObject compile(JSONObject snapshot, String serviceName) throws Exception {
        // Copies the snapshot through toString before adding "model" (taken from "product"), so
        // the caller's object stays unchanged. serviceName may be null, as in the tactics test.
        JSONObject project = new JSONObject(snapshot.toString()).put("model", snapshot.getString("product"));
        return compiler.compileProject(ProjectSource.prepare(project, runtime(), serviceName), snapshot.getJSONObject("files").getString("Blink.ino"), message -> { });
    }

    @Test
    public void freeProjectBuildsAnImageThatPackagesAndReceives() throws Exception {
        // The snapshot is normalized first, and the same normalized value is both compiled and
        // packaged, so the package describes what was built.
        JSONObject source = CodeRonNormalSender010.snapshot(snapshot("free", FREE));
        JSONObject report = compile(source, "CR-a1b2c3d4e5f6");
        assertEquals(report.getString("log"), "success", report.getString("status"));
        // The report's sha256 must equal CompiledPackage.hash of the binary the compiler kept.
        assertEquals(CompiledPackage.hash(compiler.binary), report.getString("sha256"));
        JSONObject target = new JSONObject().put("schema", 1).put("model", "NEXTRON").put("serviceName", "CR-a1b2c3d4e5f6")
                .put("maximumBytes", 1310720).put("serviceAbi", CompiledPackage.ABI);
        JSONObject envelope = CompiledPackage.create(source, target, compiler.binary);
        // Passing the envelope through wire and parsing it again tests receive on what would
        // actually travel.
        CompiledPackage.Received received = CompiledPackage.receive(new JSONObject(CompiledPackage.wire(envelope)), target);
        assertEquals(report.getString("sha256"), received.sha256);
        // A target differing only in serviceName must refuse the envelope; the copy keeps the
        // original target intact.
        assertThrows(Exception.class, () -> CompiledPackage.receive(envelope, new JSONObject(target.toString()).put("serviceName", "CR-000000000000")));
        // Giving create the hash text instead of the image bytes must fail.
        assertThrows(Exception.class, () -> CompiledPackage.create(source, target, report.getString("sha256").getBytes()));
    }

    @Test
    public void tacticsWithoutAllFourFunctionsGetsTheFourFunctionMessage() throws Exception {
        JSONObject report = compile(snapshot("tactics", "void robotSetup() {}\nvoid robotLoop() { nextronDrive(80, 80); }\n"), null);
        assertEquals("failed", report.getString("status"));
        assertTrue(report.getString("message").startsWith("Korumalı projede robotSetup, robotLoop, robotCanRun ve robotSafety"));
    }

    @Test
    public void snapshotsAreNormalAndFollowTheProjectRules() throws Exception {
        JSONObject normal = CodeRonNormalSender010.snapshot(snapshot("tactics", "void robotSetup(){}void robotLoop(){}bool robotCanRun(){return true;}bool robotSafety(){return true;}"));
        // Normalizing an already normal snapshot must give the same wire text, so snapshot is
        // idempotent.
        assertEquals(CompiledPackage.wire(normal), CompiledPackage.wire(CodeRonNormalSender010.snapshot(normal)));
        // Each one breaks one rule: an extra key, linePid as a string, the legacy runtime, a board
        // profile for another product, a runtimeId with a space, an extra .c file, a file named
        // like a runtime header, an entry naming a missing file, and a source of 150,001
        // characters.
        JSONObject[] refused = {snapshot("free", FREE).put("extra", 1), snapshot("free", FREE).put("linePid", "false"),
                snapshot("legacy", FREE), snapshot("free", FREE).put("boardProfile", "SPEEDRON_OTA"), snapshot("free", FREE).put("runtimeId", "a b"),
                snapshot("free", FREE).put("files", new JSONObject().put("Blink.ino", FREE).put("util.c", "int x;")),
                snapshot("free", FREE).put("files", new JSONObject().put("Blink.ino", FREE).put("NextronRuntime.h", "")),
                snapshot("free", FREE).put("entry", "Other.ino"), snapshot("free", "x".repeat(150001))};
        // The offending snapshot is the assertion message, so a failure names which variant got
        // through.
        for (JSONObject value : refused) assertThrows(value.toString(), Exception.class, () -> CodeRonNormalSender010.snapshot(value));
    }

    @Test
    public void sketchesGetPrototypesBeforeTheirFirstFunction() throws Exception {
        String prepared = SketchSource.prepare("#include <Wire.h>\nstruct P { int x; };\n/* f() { */\nint speed(P p,\n  int k) { return p.x * k; }\nvoid Robot::run() {}\nstatic float half(float v) const { return v / 2; }\nint table[] = {1, 2};\n");
        assertEquals("#include <Arduino.h>\n#line 1 \"CodeRon.ino\"\n#include <Wire.h>\nstruct P { int x; };\n/* f() { */\n#line 4 \"CodeRon.ino\"\n"
                + "int speed(P p, int k);\nstatic float half(float v) const;\n#line 4 \"CodeRon.ino\"\nint speed(P p,\n", prepared.substring(0, prepared.indexOf("  int k)")));
    }
}
