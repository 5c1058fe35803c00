/*
 * Synchronous store behind the page's accountStateRead and accountStateWrite: one JSON object per
 * plain name in the app's private files, written whole in one step. Reading a name that holds
 * nothing gives "null", and writing null removes it.
 */
package com.meldebex.coderon;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

final class CodeRonProjectStore {
    final MainActivity app;

    CodeRonProjectStore(MainActivity app) {
        this.app = app;
    }

    File file(String command) throws Exception {
        if (command == null || !command.matches("[A-Za-z0-9_-]{1,64}")) throw new Exception("Kayıt adı geçersiz.");
        return new File(new File(app.getFilesDir(), "account-state"), command + ".json");
    }

    synchronized String read(String command) throws Exception {
        File file = file(command);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "null";
    }

    synchronized void write(String command, String value) throws Exception {
        File file = file(command);
        if (value == null || value.trim().equals("null")) {
            Files.deleteIfExists(file.toPath());
            return;
        }
        HostIntentLedger.write(file.toPath(), new JSONObject(value).toString());
    }
}
