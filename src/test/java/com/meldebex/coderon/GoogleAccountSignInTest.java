package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class GoogleAccountSignInTest {
    final List<String> calls = new ArrayList<>();
    GoogleAccountSignIn signIn;
    String context = "uid\u0000sid";
    boolean opened, invalidateBeforeOpen;

    GoogleAccountSignIn create() {
        signIn = new GoogleAccountSignIn(new GoogleAccountSignIn.Environment() {
            public JSONObject request(String path, JSONObject payload) throws Exception {
                calls.add(path);
                if (path.equals("/start")) return new JSONObject().put("attemptId", "4f5a6b7c-8d9e-4f0a-9b1c-2d3e4f5a6b7c").put("url", "https://accounts.example/start");
                if (path.equals("/poll")) {
                    // The user signs in to another account while the attempt waits.
                    context = "other\u0000sid";
                    return new JSONObject().put("status", "complete").put("ticket", "t-1");
                }
                return new JSONObject();
            }
            public String context() { return context; }
            public long now() { return System.nanoTime() / 1_000_000L; }
            public void browser(String url, GoogleAccountSignIn.BrowserGate gate) throws Exception {
                if (invalidateBeforeOpen) signIn.invalidate();
                gate.run(() -> opened = true);
            }
            public JSONObject accept(JSONObject payload) throws Exception {
                return new JSONObject().put("ticket", payload.getString("ticket"));
            }
        });
        return signIn;
    }

    @Test
    public void refusesAttemptsAfterInvalidateOrAContextChange() throws Exception {
        GoogleAccountSignIn google = create();
        long stale = google.generation();
        google.invalidate();
        assertThrows(Exception.class, () -> google.action("start", new JSONObject(), stale));
        invalidateBeforeOpen = true;
        assertThrows(Exception.class, () -> google.action("start", new JSONObject(), google.generation()));
        assertFalse(opened);
        invalidateBeforeOpen = false;
        assertThrows(Exception.class, () -> google.action("start", new JSONObject(), google.generation()));
        assertEquals(1, calls.stream().filter("/poll"::equals).count());
        assertEquals(new JSONObject().put("cancelled", true).toString(), google.cancel(google.invalidate()).toString());
        assertEquals(1, calls.stream().filter("/cancel"::equals).count());
    }
}
