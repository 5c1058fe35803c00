/*
 * The normal form of a sender's project snapshot: exactly the fields a sender-side build uses,
 * each of its own type, with the product's OTA board profile, a free or tactics runtime and a
 * stable runtime id. The project rules (file names, counts, sizes, reserved runtime names, target)
 * are ProjectSource's own, so a snapshot that passes here also prepares for the compiler. The
 * result is a fresh object whose snapshot is itself.
 */
package com.meldebex.coderon;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

final class CodeRonNormalSender010 {
    static final Set<String> KEYS = new TreeSet<>(Arrays.asList("name", "entry", "files", "product",
            "boardProfile", "runtime", "linePid", "fqbn", "runtimeId"));

    private CodeRonNormalSender010() {
    }

    static IOException invalid() {
        return new IOException("Proje görüntüsü geçersiz.");
    }

    static String string(JSONObject value, String key) throws Exception {
        if (!(value.opt(key) instanceof String)) throw invalid();
        return value.getString(key);
    }

    static JSONObject snapshot(JSONObject value) throws Exception {
        Set<String> keys = new TreeSet<>();
        for (Iterator<String> names = value.keys(); names.hasNext();) keys.add(names.next());
        if (!keys.equals(KEYS) || !(value.opt("files") instanceof JSONObject) || !(value.opt("linePid") instanceof Boolean))
            throw invalid();
        String name = string(value, "name"), entry = string(value, "entry"), product = string(value, "product"),
                runtime = string(value, "runtime"), fqbn = string(value, "fqbn"), runtimeId = string(value, "runtimeId");
        JSONObject files = new JSONObject();
        JSONObject source = value.getJSONObject("files");
        for (Iterator<String> names = source.keys(); names.hasNext();) {
            String file = names.next();
            files.put(file, string(source, file));
        }
        if (name.isEmpty() || name.length() > 80 || !Arrays.asList("NEXTRON", "SPEEDRON").contains(product)
                || !(product + "_OTA").equals(string(value, "boardProfile")) || !Arrays.asList("free", "tactics").contains(runtime)
                || !files.has(entry) || files.getString(entry).length() > 150000)
            throw invalid();
        JSONObject normal = new JSONObject().put("name", name).put("entry", entry).put("files", files)
                .put("product", product).put("boardProfile", product + "_OTA").put("runtime", runtime)
                .put("linePid", value.getBoolean("linePid")).put("fqbn", fqbn).put("runtimeId", runtimeId);
        ProjectSource.prepare(new JSONObject(normal.toString()).put("model", product), Collections.emptyMap());
        return normal;
    }
}
