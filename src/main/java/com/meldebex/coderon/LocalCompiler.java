/*
 * Runs on-device firmware compilation for the app: it unpacks a bundled toolchain into private
 * storage once, verifying it against a SHA-256 recorded in an asset, then hands project sources to
 * an OfflineCompiler. UI requests come in through request(), which runs them one at a time on a
 * single-thread queue, while cancel() runs straight away on the calling thread. A successful
 * compile leaves its binary, hash, model and name in this object, and the later "stage" action
 * hands them to the activity. compileSender builds with a separate, throwaway instance, so it
 * never touches this instance's stored binary. The app-level localCompileBusy flag, updated inside
 * synchronized(app), keeps the two paths from compiling at the same time.
 */
package com.meldebex.coderon;

import android.content.Intent;
import android.os.SystemClock;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Serializes phone-side compiler jobs.
 */
final class LocalCompiler {
    final MainActivity app;
    /**
     * One worker thread, so queued actions run strictly in order and never overlap.
     */
    final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * The compiler that is running now, or null; volatile so that cancel() on another thread sees
     * it.
     */
    volatile OfflineCompiler engine;
    volatile boolean cancelled;
    /**
     * Output of the last successful compile; binaryHash is what a "stage" request must present to
     * use it.
     */
    byte[] binary;
    String binaryModel = "", binaryHash = "", binaryName = "";
    /**
     * Deadline in elapsedRealtime milliseconds for consumeUploadContinuation; 0 means no window is
     * open.
     */
    volatile long updateContinuationUntil;
    LocalCompiler(MainActivity a) { app = a; }

    static String hash(byte[] data) throws Exception {
        return OfflineCompiler.hash(data);
    }

    /**
     * Sends the text to the page as a "buildUpdate" event whose JSON has a single "message" field.
     */
    void progress(String text) throws Exception {
        app.emit("buildUpdate", new JSONObject().put("message", text).toString());
    }

    /**
     * Reads the whole asset in 8 KiB chunks and decodes it as UTF-8 only at the end, so a
     * multibyte character split across chunks is still decoded correctly.
     */
    String assetText(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    File prepare() throws Exception {
        // The loader library must be present among the installed native libraries; without it, no
        // toolchain can run on this device.
        File nativeDir = new File(app.getApplicationInfo().nativeLibraryDir);
        if (!new File(nativeDir, "libcompiler_loader.so").isFile())
            throw new IOException(
                    "Gömülü derleyici ARM64 telefon gerektiriyor; APK içinde araçlar bulunamadı.");
        JSONObject pack = new JSONObject(assetText("compiler-pack.json"));
        String expected = pack.getString("sha256");
        File root = new File(app.getFilesDir(), "compiler");
        File ready = new File(root, "READY");
        // The READY marker holds the pack hash of the installed copy, so a missing marker or a
        // changed asset leads to a fresh install; otherwise the whole install block is skipped.
        if (!ready.isFile() || !OfflineCompiler.text(ready).equals(expected)) {
            progress("Dahili derleyici hazırlanıyor… İlk kullanımda bir kez yapılır.");
            long size = pack.getLong("unpackedSize");
            // Requires the unpacked size plus 32 MiB of headroom; for example, an unpackedSize of
            // 500 MiB needs 532 MiB free, and the error reports 532.
            if (app.getFilesDir().getUsableSpace() < size + (32L << 20))
                throw new IOException("Derleyici için en az "
                        + ((size + (32L << 20)) >> 20)
                        + " MB boş alan gerekli.");
            // First pass: hash the whole archive before writing anything, so a corrupt asset is
            // rejected before any extraction starts. Cancellation is checked after every 64 KiB
            // read.
            MessageDigest hasher = MessageDigest.getInstance("SHA-256");
            try (InputStream in = app.getAssets().open("compiler-data.zip")) {
                byte[] input = new byte[65536];
                for (int count; (count = in.read(input)) != -1; ) {
                    if (cancelled) throw new IOException("Derleme iptal edildi.");
                    hasher.update(input, 0, count);
                }
            }
            // Builds a lowercase two-digit hex string, the form compared against the pack's sha256
            // and later written to READY.
            StringBuilder actual = new StringBuilder();
            for (byte aByte : hasher.digest())
                actual.append(String.format(Locale.ROOT, "%02x", aByte & 0xff));
            if (!actual.toString().equals(expected))
                throw new IOException("APK derleyici paketi doğrulanamadı.");
            // Extraction goes into a separate staging folder, so a failed or cancelled install
            // never leaves a half-written root behind.
            File staging = new File(app.getFilesDir(), "compiler-install");
            OfflineCompiler.remove(staging);
            if (!staging.mkdirs()) throw new IOException("Derleyici klasörü oluşturulamadı.");
            boolean success = false;
            try (ZipInputStream zin = new ZipInputStream(
                    app.getAssets().open("compiler-data.zip"))) {
                byte[] input = new byte[65536];
                String base = staging.getCanonicalPath() + File.separator;
                long done = 0;
                int entries = 0, lastPercent = -1;
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    if (cancelled) throw new IOException("Derleme iptal edildi.");
                    // Caps the archive at 50000 entries, directories included.
                    if (++entries > 50000) throw new IOException("Derleyici paket sınırı aşıldı.");
                    File output = new File(staging, entry.getName());
                    // Canonical paths resolve ".." and symlinks; an entry that lands outside
                    // staging, such as "../x", aborts the whole install. The trailing separator
                    // keeps a sibling folder like "compiler-install2" from passing the prefix
                    // test.
                    if (!output.getCanonicalPath().startsWith(base))
                        throw new IOException("Geçersiz paket yolu.");
                    if (entry.isDirectory()) output.mkdirs();
                    else {
                        // Creates parent folders because a file entry may come before, or without,
                        // its directory entry.
                        output.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(output)) {
                            for (int count; (count = zin.read(input)) != -1; ) {
                                if (cancelled) throw new IOException("Derleme iptal edildi.");
                                done += count;
                                if (done > size) throw new IOException("Derleyici paket boyutu geçersiz.");
                                out.write(input, 0, count);
                            }
                        }
                        // Progress is reported only when the tens digit changes: with size 1000,
                        // done 250 gives 25 percent, which is bucket 2, so further files within 20
                        // to 29 percent stay quiet. Max(1, size) avoids dividing by zero.
                        int percent = (int) ((done * 100) / Math.max(1, size));
                        if (percent / 10 != lastPercent)
                            progress("Dahili derleyici hazırlanıyor · %" + percent);
                        lastPercent = percent / 10;
                    }
                }
                if (done != size) throw new IOException("Derleyici paketi eksik.");
                // Makes sure toolchain/bin exists even when the archive has no entry for it.
                new File(staging, "toolchain/bin").mkdirs();
                try (OutputStream out = new FileOutputStream(new File(staging, "READY"))) {
                    out.write(expected.getBytes(StandardCharsets.UTF_8));
                }
                // The old install is deleted only after the new one is complete, then swapped in
                // with a rename. If any step fails, the finally block removes staging.
                OfflineCompiler.remove(root);
                if (!staging.renameTo(root))
                    throw new IOException("Derleyici kurulumu tamamlanamadı.");
                success = true;
            } finally {
                if (!success) OfflineCompiler.remove(staging);
            }
        }
        // Runs on every call, including when the install was already in place, so the links always
        // point at the current nativeLibraryDir.
        File runtime = new File(root, "runtime");
        runtime.mkdirs();
        // Link the bundled native libraries under the names the toolchain loads.
        String[][] links = {{"libc.so.6", "libcompiler_c.so"},
                {"libm.so.6", "libcompiler_m.so"},
                {"libdl.so.2", "libcompiler_dl.so"},
                {"ld-linux-aarch64.so.1", "libcompiler_loader.so"}};
        for (String[] link : links) {
            File alias = new File(runtime, link[0]);
            // Deletes the old link first, since creating a symlink at an existing path fails.
            alias.delete();
            Os.symlink(new File(nativeDir, link[1]).getAbsolutePath(), alias.getAbsolutePath());
        }
        return root;
    }

    JSONObject compile(JSONObject req) throws Exception {
        return compile(req, null);
    }

    JSONObject compile(JSONObject req, String wifiServiceName) throws Exception {
        return compile(req, wifiServiceName, null);
    }

    JSONObject compile(JSONObject req, String wifiServiceName,
                       CompiledBuildJobs.Control control) throws Exception {
        if (control != null) control.phase("compiler_prepare");
        // A build for a Wi-Fi service name is allowed only when the pack version starts with the
        // shown "esp32-3.3.0-" prefix.
        if (wifiServiceName != null && !new JSONObject(assetText("compiler-pack.json"))
                .getString("version").startsWith("esp32-3.3.0-"))
            throw new IOException("Hazir dosya icin dogrulanmis ESP32 derleyici gerekli.");
        // Clears the previous result first, so a failed compile cannot leave an older binary to be
        // staged.
        binary = null;
        binaryHash = "";
        String source = req.getString("source");
        // Rejects source that is blank or longer than 150000 characters before any toolchain work
        // is done.
        if (source.trim().isEmpty() || source.length() > 150000)
            throw new IOException("Kod boyutu geçersiz.");
        File compiler = prepare();
        if (cancelled) throw new IOException("Derleme iptal edildi.");
        OfflineCompiler instance = new OfflineCompiler(compiler,
                new File(app.getApplicationInfo().nativeLibraryDir),
                new File(app.getCacheDir(), "compiler-job"));
        engine = instance;
        if (cancelled) instance.cancel();
        // A missing "runtime" counts as "legacy", which adds no runtime headers and records no
        // firmware model.
        String runtime = req.optString("runtime", "legacy");
        Map<String, String> runtimeFiles = new HashMap<>();
        if (!runtime.equals("legacy")) {
            for (String file : new String[]{"NextronRuntime.h", "NextronSequence.h",
                    "NextronCalibration.h", "SpeedronPid.h"})
                runtimeFiles.put(file, assetText("runtime/" + file));
        }
        if (control != null) control.phase("source_prepare");
        Map<String, String> files = ProjectSource.prepare(req,
                runtimeFiles, wifiServiceName);
        if (control != null) control.phase("compiler_execute");
        try {
            // Progress errors are swallowed so that a failed emit cannot abort the build.
            JSONObject result = instance.compileProject(files, source, message -> {
                try {
                    progress(message);
                } catch (Exception ignored) {
                }
            });
            if (cancelled) throw new IOException("Derleme iptal edildi.");
            if (result.getString("status").equals("success")) {
                binary = instance.binary;
                binaryModel = runtime.equals("legacy") ? "" : MainActivity.firmwareModel(binary);
                binaryHash = hash(binary);
                // Every character outside letters, digits, "_" and "-" becomes "_"; for example,
                // "My Robot!" becomes "My_Robot_.ino.bin".
                binaryName = req.optString("name", "CodeRon").replaceAll("[^A-Za-z0-9_-]",
                        "_") + ".ino.bin";
            }
            return result;
        } finally {
            // Always cleared, so a later cancel() cannot reach a compiler that has already
            // finished.
            engine = null;
        }
    }

    byte[] compileSender(JSONObject job, JSONObject target,
                         CompiledBuildJobs.Control control) throws Exception {
        // The busy checks and the compareAndSet happen inside one synchronized(app) block, the
        // same lock request() uses, so no other local compile, OTA send or remote build can start
        // in between.
        synchronized (app) {
            if (app.sending || app.remoteBuildLock.get() || !app.localCompileBusy.compareAndSet(false, true))
                throw new CompiledBuildFailure("local_busy",
                        "Başka bir yerel işlem sürüyor. Henüz proje isteği gönderilmedi.",
                        "");
        }
        // A new instance, so this build's binary and cancelled flag are kept apart from the UI
        // instance's staged state.
        LocalCompiler compiler = new LocalCompiler(app);
        try {
            // Connects the job's cancellation to this compiler, so cancelling the job stops
            // extraction or compilation at its next check.
            control.onCancel(compiler::cancel);
            control.check();
            // Copies the job through its JSON text so the added keys never change the caller's
            // job. The source is the file named by "entry", and the model comes from "product".
            JSONObject request = new JSONObject(job.toString())
                    .put("source", job.getJSONObject("files").getString(job.getString("entry")))
                    .put("model", job.getString("product"));
            JSONObject result = compiler.compile(request,
                    target.getString("serviceName"), control);
            control.check();
            // Success needs both a "success" status and a binary; the detail is the log, or the
            // message when there is no log.
            if (!"success".equals(result.optString("status")) || compiler.binary == null)
                throw new CompiledBuildFailure("compiler_failed",
                        "Telefondaki derleyici hata verdi. Ayrıntıları açarak derleyici çıktısını inceleyebilirsin.",
                        result.optString("log", result.optString("message")));
            // Returns a copy, so the caller owns bytes that nothing else holds.
            return compiler.binary.clone();
        } catch (CompiledBuildFailure failure) {
            throw failure;
        } catch (Exception exception) {
            throw new CompiledBuildFailure("compiler_exception",
                    "Telefondaki derleme hazırlığı veya derleyici çalışması tamamlanamadı. Ayrıntıları incele.",
                    exception.getMessage());
        } finally {
            // Tears down the throwaway instance and always clears the busy flag this method set.
            compiler.cancel();
            compiler.queue.shutdownNow();
            app.localCompileBusy.set(false);
        }
    }

    void cancel() {
        cancelled = true;
        // Cancelling also closes any open upload window.
        updateContinuationUntil = 0;
        OfflineCompiler instance = engine;
        if (instance != null) instance.cancel();
    }

    /**
     * One-shot: the window is reset whatever the answer. It succeeds only within the time window,
     * when nothing was cancelled, and when app.firmware is the very same array this object staged,
     * compared by reference.
     */
    synchronized boolean consumeUploadContinuation() {
        boolean valid = updateContinuationUntil > SystemClock.elapsedRealtime()
                && !cancelled && binary != null && binary == app.firmware;
        updateContinuationUntil = 0;
        return valid;
    }

    void request(int id, final String action, final String payload) {
        // Only compile is subject to the management block; other actions still go through.
        if ("compile".equals(action) && app.management != null && app.management.blocked()) {
            app.reply(id, null, app.management.blockedMessage());
            return;
        }
        // Cancel is handled right away instead of being queued, since the single worker may be
        // busy with the compile it is meant to stop.
        if (action.equals("cancel")) {
            cancel();
            app.reply(id, "İptal istendi.", null);
            return;
        }
        queue.execute(() -> {
            try {
                if (app.remoteBuildLock.get()) throw new Exception("Uzaktan yukleme suruyor.");
                if (app.sending) throw new Exception("OTA sürüyor.");
                JSONObject req = new JSONObject(payload);
                Object result;
                if (action.equals("compile")) {
                    synchronized (app) {
                        if (app.remoteBuildLock.get() || !app.localCompileBusy.compareAndSet(false, true))
                            throw new Exception("Derleme suruyor.");
                    }
                    try {
                        // Clears state left by an earlier cancel or window before the new compile
                        // starts.
                        updateContinuationUntil = 0;
                        cancelled = false;
                        result = compile(req);
                        // A compile that returns normally opens a two-minute window (120000 ms)
                        // for consumeUploadContinuation, even when its status is not success.
                        updateContinuationUntil = SystemClock.elapsedRealtime() + 120000;
                    } finally {
                        app.localCompileBusy.set(false);
                    }
                } else if (action.equals("source")) result = req.getString("source");
                else if (action.equals("stage") || action.equals("export")) {
                    if (action.equals("export"))
                        throw new IOException("Yalnız kullanıcı kaynak kodu dışa aktarılır. Proje menüsünü kullan.");
                    // Staging needs the hash of the binary the caller compiled, so an older or
                    // different build cannot be staged by mistake.
                    if (binary == null || !binaryHash.equals(req.optString("sha256")))
                        throw new Exception("Derleme dosyası yok; yeniden derle.");
                    if (action.equals("export")) {
                        byte[] exportBytes = binary;
                        String exportName = binaryName;
                        app.runOnUiThread(() -> {
                            app.exportBytes = exportBytes;
                            app.exportId = id;
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/octet-stream");
                            intent.putExtra(Intent.EXTRA_TITLE, exportName);
                            app.startActivityForResult(intent, 82);
                        });
                        return;
                    }
                    // Legacy builds have no model, so they cannot be staged for wireless upload.
                    if (binaryModel.isEmpty()) throw new IOException("Kablosuz yükleme için servis korumalı profil seç. Normal derleme yalnız dışa aktarılır.");
                    app.firmwareModel = binaryModel;
                    app.firmware = binary;
                    app.firmwareName = binaryName;
                    result = new JSONObject().put("name", binaryName).put("size", binary.length);
                } else throw new Exception("Bilinmeyen derleme işlemi.");
                app.reply(id, result, null);
            } catch (Exception e) {
                // When a compile was cancelled, the reply always gives the cancellation message,
                // whatever exception actually ended it.
                app.reply(id, null, cancelled && action.equals("compile")
                        ? "Derleme iptal edildi." : e.getMessage());
            }
        });
    }
}
