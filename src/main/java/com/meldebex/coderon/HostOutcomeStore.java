/*
 * Keeps the latest results of remote uploads on this phone, per account, so diagnostics can show
 * them after a restart. Each account holds at most LIMIT results, newest last.
 */
package com.meldebex.coderon;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostOutcomeStore {
    static final int LIMIT = 20;
    final Path dir;

    HostOutcomeStore(Path dir) {
        this.dir = dir;
    }

    Path file(JSONObject actor) throws Exception {
        return dir.resolve(HostProofs.hash(actor.getString("uid")) + ".json");
    }

    synchronized void save(JSONObject actor, JSONObject result, long nowMs) throws Exception {
        JSONArray saved = read(actor);
        saved.put(new JSONObject().put("savedAtMs", nowMs).put("result", new JSONObject(result.toString())));
        while (saved.length() > LIMIT) saved.remove(0);
        HostIntentLedger.write(file(actor), saved.toString());
    }

    synchronized JSONArray read(JSONObject actor) throws Exception {
        Path file = file(actor);
        return Files.exists(file) ? new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONArray();
    }
}
