/*
 * Turns a project JSON object into the set of source files for a classic ESP32 build. It first
 * checks the model, runtime kind, board id, file names and size limits. It then merges every .ino
 * file into one CodeRon.cpp, with the entry sketch first, and copies the other files through. For
 * the free and tactics runtimes it also adds the CodeRonBoard.h API header, the caller's runtime
 * files and a generated CodeRonService.cpp that fixes defines and can bridge setup/loop. Any
 * rejected input ends in an IOException, so a returned map is always a complete file set.
 */
package com.meldebex.coderon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class ProjectSource {
    /**
     * Contents written as CodeRonBoard.h for non-legacy builds, so sketches and included .cpp
     * files can call these board functions; this class generates only the declarations, no bodies.
     */
    static final String API = "#pragma once\n#include <Arduino.h>\n"
            + "int nextronSwitchMask();\n"
            + "bool nextronSwitch(unsigned);\n"
            + "void nextronDrive(int,int);\n"
            + "void nextronStop();\n"
            + "void nextronMotorInvert(bool,bool);\n"
            + "void nextronLed(uint8_t,uint8_t,uint8_t);\n"
            + "bool speedronLineReady();\n"
            + "bool speedronPidEnabled(int);\n"
            + "bool speedronLineRead(float*);\n"
            + "float speedronPidCorrection(float,float,int);\n"
            + "void speedronPidReset();\n"
            + "bool speedronLineDrive();\n"
            + "void speedronVacuum(uint8_t);\n"
            + "void speedronLed(uint8_t,uint8_t,uint8_t,uint8_t);\n";

    static Map<String, String> prepare(
            JSONObject project,
            Map<String, String> runtime) throws Exception {
        // No current service name means no NX_SPP_COMPAT_NAME define and no alias block in
        // CodeRonService.cpp.
        return prepare(project, runtime, null);
    }

    static Map<String, String> prepare(
            JSONObject project,
            Map<String, String> runtime,
            String currentName) throws Exception {
        // The name is later pasted inside a C string literal, so this pattern (1 to 31 letters,
        // digits, spaces, underscores, dots or dashes) keeps quotes and backslashes out of the
        // generated code.
        if (currentName != null && !currentName.matches("[A-Za-z0-9 _.\\-]{1,31}")) {
            throw new IOException("Gecersiz mevcut servis adi.");
        }
        String model = project.optString("model", "NEXTRON");
        String runtimeKind = project.optString("runtime", "legacy");
        if (!model.equals("NEXTRON") && !model.equals("SPEEDRON")) {
            throw new IOException("Derleyici yaln\u0131z NEXTRON/SPEEDRON ESP32 hedeflerini destekler.");
        }
        if (!Arrays.asList("legacy", "free", "tactics").contains(runtimeKind)) {
            throw new IOException("Proje t\u00fcr\u00fc ge\u00e7ersiz.");
        }
        String fqbn = project.optString("fqbn", "esp32:esp32:esp32");
        String[] parts = fqbn.split(":", 4);
        // Accepts exactly esp32:esp32:esp32 or that prefix plus a colon and board options;
        // esp32:esp32:esp32s3 fails because the character after the prefix is not a colon.
        if (!parts[0].equals("esp32") || !fqbn.startsWith("esp32:esp32:esp32")
                || !fqbn.equals("esp32:esp32:esp32") && !fqbn.startsWith("esp32:esp32:esp32:")) {
            throw new IOException("Bu telefondaki derleyici klasik ESP32 i\u00e7indir; proje hedefini kontrol et.");
        }
        JSONObject fileObject = project.optJSONObject("files");
        // TreeMap keeps names sorted, so the .ino files after the entry are merged in alphabetical
        // order.
        Map<String, String> files = new TreeMap<>();
        String entry = project.optString("entry", "CodeRon.ino");
        // A project without a files object carries one source string, which is stored under the
        // entry name.
        if (fileObject == null) {
            files.put(entry, project.getString("source"));
        } else {
            for (Iterator<String> keys = fileObject.keys(); keys.hasNext();) {
                String name = keys.next();
                // Every path segment must start with a letter or underscore, and the last one
                // needs a listed extension. Absolute paths and names such as a/../b.h are
                // therefore refused, and so are non-string values.
                if (!name.matches("(?:[A-Za-z_][A-Za-z0-9_-]*/)*[A-Za-z_][A-Za-z0-9_.-]*\\.(ino|h|hpp|cpp|cc|c|csv|txt|json)")
                        || name.contains("..") || !(fileObject.get(name) instanceof String)) {
                    throw new IOException("Ge\u00e7ersiz proje dosyas\u0131: " + name);
                }
                files.put(name, fileObject.getString(name));
            }
        }
        // The 4,000,000 bound sums String lengths (UTF-16 chars), not bytes. The entry must be
        // among the files and end in .ino, which also rejects a single-source project whose entry
        // name is not a sketch.
        if (files.size() > 150 || !files.containsKey(entry) || !entry.endsWith(".ino")
                || files.values().stream().mapToInt(String::length).sum() > 4_000_000) {
            throw new IOException("Proje s\u0131n\u0131r\u0131: 150 dosya / 4 MB ve ana .ino dosyas\u0131.");
        }
        for (String name : files.keySet()) {
            if (name.endsWith(".c")) {
                throw new IOException("G\u00f6m\u00fcl\u00fc derleyicide C \u00e7eviri birimi hen\u00fcz desteklenmiyor. .c dosyas\u0131 korunur; PC \u00fczerinden derleyebilirsin.");
            }
        }
        if (files.keySet().stream().anyMatch(n -> n.equals("partitions.csv")
                || n.endsWith("/partitions.csv"))) {
            throw new IOException("\u00d6zel partitions.csv telefonda desteklenmiyor; \u00f6zg\u00fcn dosya korunur. PC \u00fczerinden derleyebilirsin.");
        }

        boolean legacy = runtimeKind.equals("legacy");
        // Block and line comments are blanked first, so a commented-out robotSetup or setup does
        // not count in the signature checks below.
        String userSource = String.join("\n", files.values())
                .replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", " ");
        // remote is true only when both robotSetup and robotLoop definitions appear somewhere in
        // the project.
        boolean remote = userSource.matches("(?s).*\\bvoid\\s+robotSetup\\s*\\(.*")
                && userSource.matches("(?s).*\\bvoid\\s+robotLoop\\s*\\(.*");
        if (!legacy && remote && userSource.matches("(?s).*\\bvoid\\s+(setup|loop)\\s*\\(.*")) {
            throw new IOException("setup/loop ve robotSetup/robotLoop birlikte kullan\u0131lamaz.");
        }
        // Only the robotSetup/robotLoop pair is checked here, although the message lists four
        // functions.
        if (!legacy && runtimeKind.equals("tactics") && !remote) {
            throw new IOException("Taktik projesinde robotSetup, robotLoop, robotCanRun ve robotSafety gerekli.");
        }

        if (!legacy) {
            // This is a substring match because generated and runtime files use these names, so
            // any path containing them, such as lib/NextronRuntimeExtra.h, is refused.
            for (String name : files.keySet()) {
                if (name.contains("SpeedronPid") || name.contains("NextronRuntime")
                        || name.contains("NextronCalibration") || name.contains("NextronSequence")
                        || name.contains("CodeRonBoard") || name.contains("CodeRonService")) {
                    throw new IOException("Servis dosyas\u0131 projede \u00e7ak\u0131\u015f\u0131yor: " + name + ". \u00d6zg\u00fcn proje korunuyor.");
                }
            }
        }

        Map<String, String> result = new LinkedHashMap<>();
        StringBuilder sketch = new StringBuilder();
        // Moves the entry to the front so its code starts the merged sketch; the rest keep their
        // sorted order.
        List<String> order = new ArrayList<>(files.keySet());
        order.remove(entry);
        order.add(0, entry);
        String include = "";
        if (!legacy) {
            // Without the remote pair, these macros rename the user's setup and loop to
            // coderonUserSetup/coderonUserLoop, which the generated robotSetup/robotLoop in
            // CodeRonService.cpp then call.
            include = "#include \"CodeRonBoard.h\"\n"
                    + (remote ? "" : "#define setup coderonUserSetup\n#define loop coderonUserLoop\n");
        }
        for (String name : order) {
            String value = files.get(name);
            // Each sketch goes through SketchSource.prepare, and the literal "CodeRon.ino" in its
            // output is replaced with the file's own quoted name before it is appended.
            if (name.endsWith(".ino")) {
                sketch.append(SketchSource.prepare(value)
                        .replace("\"CodeRon.ino\"", "\"" + name + "\""));
                sketch.append('\n');
            } else {
                if (name.endsWith(".cpp") || name.endsWith(".cc")) {
                    value = include + "#line 1 \"" + name + "\"\n" + value;
                }
                result.put(name, value);
            }
        }
        // A user file also named CodeRon.cpp is replaced by the merged sketch, keeping its earlier
        // position in the LinkedHashMap.
        result.put("CodeRon.cpp", include + sketch);
        if (!legacy) {
            result.put("CodeRonBoard.h", API);
            // Runtime files can overwrite same-named entries. Removing "inline " at line starts
            // turns those definitions into ordinary external ones that other translation units can
            // link to.
            for (Map.Entry<String, String> runtimeFile : runtime.entrySet()) {
                result.put(runtimeFile.getKey(),
                        runtimeFile.getValue().replaceAll("(?m)^inline ", ""));
            }
            // runtimeId wins over projectId; if both are missing the empty string fails the
            // pattern and the build is refused.
            String stableProjectId = project.optString("runtimeId", project.optString("projectId"));
            if (!stableProjectId.matches("[A-Za-z0-9_-]{1,120}")) {
                throw new IOException("Proje kimli\u011fi ge\u00e7ersiz.");
            }
            String stableHash = OfflineCompiler.hash(stableProjectId.getBytes("UTF-8"));
            // Example: a SPEEDRON tactics project with linePid true gives NX_LINE 1, NX_SPEEDRON 1
            // and NX_TACTICS 1. For NEXTRON, linePid is ignored and NX_LINE is 0.
            String defines = "#define NX_LINE " + (model.equals("SPEEDRON")
                    && project.optBoolean("linePid", false) ? 1 : 0)
                    + "\n#define NX_SPEEDRON " + (model.equals("SPEEDRON") ? 1 : 0)
                    + "\n#define NX_TACTICS " + (runtimeKind.equals("tactics") ? 1 : 0)
                    + "\n#define NX_PROJECT \"" + stableHash + "\"\n#include \"NextronRuntime.h\"\n";
            // Without the remote pair, the bridge supplies robotSetup/robotLoop and makes
            // robotCanRun and robotSafety always return true. The empty asm takes the proof array
            // as an input operand, which gives the array a use inside the static constructor.
            String serviceSource = defines + (remote
                    ? "" : "void coderonUserSetup();void coderonUserLoop();\n"
                    + "void robotSetup(){coderonUserSetup();}void robotLoop(){coderonUserLoop();}"
                    + "bool robotCanRun(){return true;}bool robotSafety(){return true;}\n")
                    + "static const char proof[]=\"CODERON_SERVICE_" + model + "_121\";"
                    + "struct CodeRonProof{CodeRonProof(){asm volatile(\"\" : : \"r\"(proof) : \"memory\");}};"
                    + "static CodeRonProof proofInstance;\n";
            // With a current service name, the define is prepended and a second marker array,
            // holding the name's hash, is kept referenced in the same asm way.
            if (currentName != null) {
                serviceSource = "#define NX_SPP_COMPAT_NAME \"" + currentName + "\"\n" + serviceSource
                        + "\nstatic const char aliasProof[]=\"CODERON_SPP_ALIAS_V1_"
                        + OfflineCompiler.hash(currentName.getBytes("UTF-8"))
                        + "\";struct AliasProof{AliasProof(){asm volatile(\"\" : : \"r\"(aliasProof) : \"memory\");}};"
                        + "static AliasProof aliasProofInstance;\n";
            }
            result.put("CodeRonService.cpp", serviceSource);
        }
        return result;
    }
}
