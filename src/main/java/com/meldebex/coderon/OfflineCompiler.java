/*
 * Builds a firmware image by driving an external compiler toolchain. The source files are written
 * into a scratch folder, and a list of actions is built from the manifest's command templates: a
 * compile pair for each source unit, then one link step. Each action runs as a separate process
 * through a loader, with limits on time and output. The outcome is a JSON report with parsed
 * diagnostics. The cancel flag and the running process are shared with cancel(), which may be
 * called from another thread, and the finished image is left in binary.
 */
package com.meldebex.coderon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineCompiler {
    interface Progress {
        void update(String phase);
    }

    /**
     * Holds manifest.json and the runtime folder; its absolute path replaces {R} in arguments.
     */
    final File data;

    /**
     * Holds libcompiler_loader.so and every tool library; its absolute path replaces {N}.
     */
    final File nativeDir;

    /**
     * Scratch folder that is deleted before and after every compile, so nothing kept there
     * survives a run.
     */
    final File work;

    /**
     * Placed before the loader path in every command line; empty with the three-argument
     * constructor.
     */
    final List<String> prefix;

    /**
     * Process of the step now running, or null between steps; volatile so cancel() on another
     * thread sees it.
     */
    volatile Process active;

    /**
     * Once set, it is never cleared, so every later compileProject call throws at its first check.
     */
    volatile boolean cancelled;

    /**
     * Set only after a successful compile and reset to null at the start of each run and on late
     * cancellation.
     */
    byte[] binary;

    OfflineCompiler(File data, File nativeDir, File work) {
        this(data, nativeDir, work, Collections.<String>emptyList());
    }

    OfflineCompiler(File data, File nativeDir, File work, List<String> prefix) {
        this.data = data;
        this.nativeDir = nativeDir;
        this.work = work;
        this.prefix = prefix;
    }

    /**
     * Raising the flag before killing the process means the compile loop sees it once waitFor
     * returns.
     */
    void cancel() {
        cancelled = true;
        Process running = active;
        if (running != null) {
            running.destroyForcibly();
        }
    }

    /**
     * Gives 64 lowercase hex characters, two per SHA-256 digest byte; masking with 0xff keeps
     * negative bytes from sign-extending.
     */
    static String hash(byte[] data) throws Exception {
        StringBuilder value = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return value.toString();
    }

    static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Deletes depth first so each directory is empty before it is removed; failed deletes are
     * ignored, and a null listing skips the children.
     */
    static void remove(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    remove(child);
                }
            }
        }
        file.delete();
    }

    static JSONArray diagnostics(String log) throws Exception {
        JSONArray result = new JSONArray();
        Matcher matcher = Pattern.compile(
                "([A-Za-z0-9_./-]+\\.(?:ino|cpp|cc|h|hpp)):(\\d+)(?::(\\d+))?:\\s*(fatal error|error|warning):\\s*([^\\r\\n]+)"
        ).matcher(log);
        while (matcher.find() && result.length() < 100) {
            result.put(new JSONObject()
                    .put("file", matcher.group(1))
                    .put("line", Integer.parseInt(matcher.group(2)))
                    .put("column", matcher.group(3) == null ? 1 : Integer.parseInt(matcher.group(3)))
                    .put("kind", matcher.group(4))
                    .put("message", matcher.group(5)));
        }
        return result;
    }

    JSONObject compile(String sketch, Progress progress) throws Exception {
        return compile(sketch, progress, Collections.<String, String>emptyMap(), "");
    }

    JSONObject compile(
            String sketch,
            Progress progress,
            Map<String, String> supportFiles,
            String defines
    ) throws Exception {
        // Copies the support files so the caller's map is not changed. An existing CodeRon.cpp
        // entry is replaced but keeps its place in the order.
        Map<String, String> files = new LinkedHashMap<>(supportFiles);
        files.put("CodeRon.cpp", defines + SketchSource.prepare(sketch));
        return compileProject(files, sketch, progress);
    }

    JSONObject compileProject(
            Map<String, String> files,
            String sketch,
            Progress progress
    ) throws Exception {
        binary = null;
        if (cancelled) {
            throw new IOException("Derleme iptal edildi.");
        }
        remove(work);
        if (!work.mkdirs()) {
            throw new IOException("Derleme klasörü oluşturulamadı.");
        }
        JSONObject manifest = new JSONObject(text(new File(data, "manifest.json")));
        StringBuilder log = new StringBuilder();
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10);
        try {
            List<String> sources = new ArrayList<>();
            for (Map.Entry<String, String> file : files.entrySet()) {
                File destination = new File(work, file.getKey());
                // Rejects keys that resolve outside work, such as "../x". The trailing separator
                // also stops a sibling folder whose name starts with work's name from matching.
                if (!destination.getCanonicalPath().startsWith(work.getCanonicalPath() + File.separator)) {
                    throw new IOException("Geçersiz kaynak yolu.");
                }
                destination.getParentFile().mkdirs();
                Files.write(destination.toPath(), file.getValue().getBytes(StandardCharsets.UTF_8));
                // Only .cpp and .cc files become compile units, in map order; headers are just
                // written for inclusion.
                if (file.getKey().endsWith(".cpp") || file.getKey().endsWith(".cc")) {
                    sources.add(file.getKey());
                }
            }
            JSONArray commands = manifest.getJSONArray("commands");
            JSONArray actions = new JSONArray();
            List<String> objects = new ArrayList<>();
            // Source i gets commands 0 and 1 of the manifest, with CodeRon.cpp, sketch.o and
            // sketch.s rewritten to that source and unitI.o/.s. Two sources therefore give actions
            // 0–3 plus the link as action 4.
            for (int index = 0; index < sources.size(); index += 1) {
                String unit = "{W}/unit" + index;
                objects.add(unit + ".o");
                for (int command = 0; command < 2; command += 1) {
                    // A deep copy made through toString, so rewriting arguments never changes the
                    // manifest's templates.
                    JSONObject action = new JSONObject(commands.getJSONObject(command).toString());
                    JSONArray arguments = action.getJSONArray("args");
                    for (int item = 0; item < arguments.length(); item += 1) {
                        arguments.put(item, arguments.getString(item)
                                .replace("{W}/CodeRon.cpp", "{W}/" + sources.get(index))
                                .replace("{W}/sketch.o", unit + ".o")
                                .replace("{W}/sketch.s", unit + ".s"));
                    }
                    actions.put(action);
                }
            }
            JSONObject link = new JSONObject(commands.getJSONObject(2).toString());
            JSONArray linkArguments = new JSONArray();
            // The single {W}/sketch.o argument is expanded into every unit object in source order;
            // all other link arguments are copied unchanged.
            for (int item = 0; item < link.getJSONArray("args").length(); item += 1) {
                String value = link.getJSONArray("args").getString(item);
                if (value.equals("{W}/sketch.o")) {
                    for (String object : objects) {
                        linkArguments.put(object);
                    }
                } else {
                    linkArguments.put(value);
                }
            }
            link.put("args", linkArguments);
            actions.put(link);
            String[] phases = {
                    "Kod derleniyor…",
                    "Makine kodu oluşturuluyor…",
                    "ESP32 kütüphaneleri bağlanıyor…"
            };
            for (int index = 0; index < actions.length(); index += 1) {
                if (cancelled) {
                    throw new IOException("Derleme iptal edildi.");
                }
                // With two sources, actions 0–1 report file 1 and 2–3 report file 2, and the link,
                // index 4, is capped at file 2. The phase text alternates by index parity, except
                // for the last action.
                int sourceIndex = Math.min(sources.size(), index / 2 + 1);
                progress.update(
                        "Dosya " + sourceIndex + " / " + sources.size() + " · "
                                + phases[index == actions.length() - 1 ? 2 : index % 2]
                );
                JSONObject action = actions.getJSONObject(index);
                String tool = action.getString("tool");
                // The pattern allows no path separators, so the tool always resolves directly
                // inside nativeDir.
                if (!tool.matches("lib[a-zA-Z0-9_]+\\.so")) {
                    throw new IOException("Derleyici aracı geçersiz.");
                }
                List<String> command = new ArrayList<>(prefix);
                command.add(new File(nativeDir, "libcompiler_loader.so").getAbsolutePath());
                command.add("--library-path");
                command.add(new File(data, "runtime").getAbsolutePath());
                command.add(new File(nativeDir, tool).getAbsolutePath());
                JSONArray arguments = action.getJSONArray("args");
                for (int item = 0; item < arguments.length(); item += 1) {
                    command.add(arguments.getString(item)
                            .replace("{R}", data.getAbsolutePath())
                            .replace("{W}", work.getAbsolutePath())
                            .replace("{N}", nativeDir.getAbsolutePath()));
                }
                // When NextronRuntime.h is present, the link must find the mangled names of the
                // four robot functions. A missing one makes the linker fail, which selects the
                // specific message at the failure return.
                if (tool.equals("libxtensa_ld.so") && files.containsKey("NextronRuntime.h")) {
                    for (String requiredSymbol : new String[] {
                            "_Z10robotSetupv",
                            "_Z9robotLoopv",
                            "_Z11robotCanRunv",
                            "_Z11robotSafetyv"
                    }) {
                        command.add("--require-defined=" + requiredSymbol);
                    }
                }
                File output = new File(work, "step-" + index + ".log");
                ProcessBuilder builder = new ProcessBuilder(command)
                        .directory(work)
                        .redirectErrorStream(true)
                        .redirectOutput(output);
                Map<String, String> environment = builder.environment();
                // Dropping the inherited loader variables leaves --library-path as the library
                // search setting, and temporary and home files go into work.
                environment.remove("LD_PRELOAD");
                environment.remove("LD_LIBRARY_PATH");
                environment.put("LC_ALL", "C");
                environment.put("TMPDIR", work.getAbsolutePath());
                environment.put("HOME", work.getAbsolutePath());
                active = builder.start();
                // Polls every 150 ms. The ten-minute deadline is shared by all steps, while the
                // 2,000,000-byte limit applies to each step's own log file.
                while (!active.waitFor(150, TimeUnit.MILLISECONDS)) {
                    if (cancelled || System.nanoTime() > deadline || output.length() > 2_000_000) {
                        active.destroyForcibly();
                        throw new IOException(cancelled
                                ? "Derleme iptal edildi."
                                : output.length() > 2_000_000
                                ? "Derleyici çıktı sınırı aşıldı."
                                : "Derleme süresi aşıldı.");
                    }
                }
                int code = active.exitValue();
                active = null;
                // Only the last 100,000 characters of the combined log are kept.
                log.append(text(output));
                if (log.length() > 100_000) {
                    log.delete(0, log.length() - 100_000);
                }
                // Checked again after exit, since a step killed by cancel() would otherwise be
                // reported as an ordinary failure.
                if (cancelled) {
                    throw new IOException("Derleme iptal edildi.");
                }
                // A failing step returns a "failed" report instead of throwing, and the remaining
                // steps never run.
                if (code != 0) {
                    return result(
                            "failed",
                            files.containsKey("NextronRuntime.h")
                                    && log.toString().contains("required symbol")
                                    ? "Korumalı projede robotSetup, robotLoop, robotCanRun ve robotSafety işlevlerinin tamamı tanımlanmalı."
                                    : "Derleme başarısız.",
                            sketch,
                            log.toString(),
                            manifest
                    );
                }
            }
            progress.update("Uygulama dosyası doğrulanıyor…");
            // Reads the linked image from work/sketch.elf before the finally block deletes the
            // folder.
            binary = Esp32Image.create(Files.readAllBytes(new File(work, "sketch.elf").toPath()));
            if (cancelled) {
                binary = null;
                throw new IOException("Derleme iptal edildi.");
            }
            // Size and sha256 describe the converted image in binary, not the ELF file.
            return result("success", "Derleme başarılı.", sketch,
                    log.append("\nDerleme başarılı · ").append(binary.length).append(" / 1966080 bayt\n").toString(),
                    manifest
            ).put("size", binary.length).put("sha256", hash(binary));
        } finally {
            // Runs on every exit, including exceptions, so no step process outlives the call and
            // the scratch folder is always removed.
            Process running = active;
            if (running != null) {
                running.destroyForcibly();
            }
            active = null;
            remove(work);
        }
    }

    /**
     * sourceHash covers the sketch text as given, without the defines or the prepared source, and
     * profile comes from the manifest.
     */
    JSONObject result(String status, String message, String sketch, String log, JSONObject manifest) throws Exception {
        return new JSONObject()
                .put("status", status)
                .put("message", message)
                .put("log", log)
                .put("diagnostics", diagnostics(log))
                .put("sourceHash", hash(sketch.getBytes(StandardCharsets.UTF_8)))
                .put("profile", manifest.getString("profile"));
    }
}
