/*
 * Durable record of what the phone host did with each remote request, one file per actor and
 * request. A request once begun counts as attempted for good, so offers for it are never acted on
 * again, and every phase with its operation id is on disk before the call returns.
 */
package com.meldebex.coderon;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostIntentLedger {
    final Path dir;

    HostIntentLedger(Path dir) {
        this.dir = dir;
    }

    /**
     * Writes a sibling file, forces it to disk and moves it over the target in one step, so a
     * reader sees the old or the new content, never a part.
     */
    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Path next = file.resolveSibling(file.getFileName() + ".next");
        Files.write(next, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, StandardOpenOption.SYNC);
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    Path file(JSONObject actor, String requestId) throws Exception {
        return dir.resolve(HostProofs.hash(actor.getString("uid") + "\u0000" + HostProofs.uuid(requestId)) + ".json");
    }

    synchronized boolean attempted(JSONObject actor, String requestId) throws Exception {
        return Files.exists(file(actor, requestId));
    }

    synchronized void begin(JSONObject actor, String requestId, JSONObject record) throws Exception {
        Path file = file(actor, requestId);
        HostProofs.require(!Files.exists(file));
        write(file, new JSONObject(record.toString()).put("requestId", requestId)
                .put("history", new JSONArray().put(new JSONObject().put("phase", record.optString("phase"))))
                .toString());
    }

    synchronized void phase(JSONObject actor, String requestId, String phase, String operationId) throws Exception {
        Path file = file(actor, requestId);
        JSONObject record = Files.exists(file)
                ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                : new JSONObject().put("requestId", requestId).put("history", new JSONArray());
        record.put("phase", phase).put("operationId", operationId);
        record.getJSONArray("history").put(new JSONObject().put("phase", phase).put("operationId", operationId));
        write(file, record.toString());
    }
}
